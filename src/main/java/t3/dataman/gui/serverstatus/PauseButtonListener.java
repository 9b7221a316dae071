/*
 * Flips the paused flag that RefreshTask reads on every tick to skip serverStatus, then calls
 * updatePauseState and fireStateChanged.
 */
package t3.dataman.gui.serverstatus;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * Pauses or resumes the charts.
 */
class PauseButtonListener extends SelectionAdapter {

	private final ServerStatusChartsTab tab;

	PauseButtonListener(ServerStatusChartsTab tab) {
		this.tab = tab;
	}

	@Override
	public void widgetSelected(SelectionEvent e) {
		tab.paused.set(!tab.paused.get());
		tab.updatePauseState();
		tab.fireStateChanged();
	}
}
