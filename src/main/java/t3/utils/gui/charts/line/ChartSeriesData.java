package t3.utils.gui.charts.line;

import java.util.ArrayList;
import java.util.List;

/**
 * The points of one line of a chart, with the line's name.
 */
public class ChartSeriesData {

	private final List<ChartPoint> points;
	private String name;

	private ChartSeriesData(List<ChartPoint> points) {
		this.points = points;
	}

	public static ChartSeriesData of(List<ChartPoint> points) {
		return new ChartSeriesData(new ArrayList<>(points));
	}

	public ChartSeriesData withName(String name) {
		this.name = name;
		return this;
	}

	public String getName() {
		return name;
	}

	public List<ChartPoint> getPoints() {
		return points;
	}
}
