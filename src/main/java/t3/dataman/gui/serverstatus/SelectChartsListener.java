/*
 * On selection, only calls the tab's openSettings; the listener holds no state besides the tab.
 */
package t3.dataman.gui.serverstatus;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * Opens the dialog that chooses the charts.
 */
class SelectChartsListener extends SelectionAdapter {

	private final ServerStatusChartsTab tab;

	SelectChartsListener(ServerStatusChartsTab tab) {
		this.tab = tab;
	}

	@Override
	public void widgetSelected(SelectionEvent e) {
		tab.openSettings();
	}
}
