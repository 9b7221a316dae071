package t3.dataman.gui.serverstatus;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import t3.utils.gui.charts.line.ChartPoint;

/**
 * One line of a chart: the server status field it reads (a dotted path), whether it shows the change per period
 * (delta) or the value itself, and its points.
 */
class ChartSeries {

	final String name;
	final String key;
	final boolean delta;
	boolean visible = true;
	final List<ChartPoint> data = new CopyOnWriteArrayList<>();
	Number previous;

	ChartSeries(String name, String key, boolean delta) {
		this.name = name;
		this.key = key;
		this.delta = delta;
	}
}
