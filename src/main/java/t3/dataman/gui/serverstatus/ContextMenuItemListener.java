/*
 * Mirrors a check menu item's selection into one series' visible flag, then has the tab rebuild
 * its charts and fire a state change.
 */
package t3.dataman.gui.serverstatus;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.MenuItem;

/**
 * Shows or hides one line of a chart, from the chart's context menu.
 */
class ContextMenuItemListener extends SelectionAdapter {

	private final ServerStatusChartsTab tab;
	private final ChartSeries series;
	private final MenuItem item;

	ContextMenuItemListener(ServerStatusChartsTab tab, ChartSeries series, MenuItem item) {
		this.tab = tab;
		this.series = series;
		this.item = item;
	}

	@Override
	public void widgetSelected(SelectionEvent e) {
		// The flag is set before buildCharts runs, so the rebuild reads the new visibility.
		series.visible = item.getSelection();
		tab.buildCharts();
		tab.fireStateChanged();
	}
}
