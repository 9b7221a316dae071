package t3.utils.gui.charts.line;

/**
 * One point of a line chart: its key (the x value), its y value and an extra value that the caller attaches.
 */
public class ChartPoint {

	private final Object key;
	private final Number yValue;
	private final Object extraValue;

	public ChartPoint(Object key, Number yValue, Object extraValue) {
		this.key = key;
		this.yValue = yValue;
		this.extraValue = extraValue;
	}

	public Object getKey() {
		return key;
	}

	public Number getYValue() {
		return yValue;
	}

	public Object getExtraValue() {
		return extraValue;
	}
}
