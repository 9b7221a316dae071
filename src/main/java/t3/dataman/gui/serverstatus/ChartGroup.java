package t3.dataman.gui.serverstatus;

import java.text.DecimalFormat;
import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import org.bson.Document;

import t3.utils.gui.charts.line.ChartPoint;

/**
 * One chart of the Server Status tab: its series read from the serverStatus document. A point's key is the time
 * since {@link #startTime} in seconds, on the grid of the update period.
 */
class ChartGroup {

	final int id;
	final String title;
	final String description;
	final List<ChartSeries> series;
	final Function<Number, String> labelFormatter;
	final Function<Number, String> valueFormatter;
	Instant startTime = Instant.now();
	private long periodMillis = 2000;

	ChartGroup(int id, String title, String description, List<ChartSeries> series) {
		this(id, title, description, series, ChartGroup::formatNumber, ChartGroup::formatNumber);
	}

	ChartGroup(int id, String title, String description, List<ChartSeries> series,
			Function<Number, String> labelFormatter, Function<Number, String> valueFormatter) {
		this.id = id;
		this.title = title;
		this.description = description;
		this.series = series;
		this.labelFormatter = labelFormatter;
		this.valueFormatter = valueFormatter;
	}

	private static String formatNumber(Number value) {
		return new DecimalFormat("#,##0.##").format(value);
	}

	void setPeriod(int period, TimeUnit unit) {
		periodMillis = Math.max(1, unit.toMillis(period));
	}

	/**
	 * Drops all points; the time starts again.
	 */
	void clear() {
		startTime = Instant.now();
		for (ChartSeries line : series) {
			line.data.clear();
			line.previous = null;
		}
	}

	/**
	 * Adds a point to each series from the document. A delta series shows the change since the previous reading,
	 * so its first reading adds no point.
	 */
	void update(Document status) {
		long elapsed = Duration.between(startTime, Instant.now()).toMillis();
		long key = Math.round(elapsed / (double) periodMillis) * periodMillis / 1000;
		for (ChartSeries line : series) {
			Number value = valueAt(status, line.key);
			if (value == null) {
				continue;
			}
			if (!line.delta) {
				line.data.add(new ChartPoint(key, value, line));
				continue;
			}
			Number previous = line.previous;
			line.previous = value;
			if (previous != null) {
				line.data.add(new ChartPoint(key, value.longValue() - previous.longValue(), line));
			}
		}
	}

	private static Number valueAt(Document status, String path) {
		Object value = status;
		for (String part : path.split("\\.")) {
			if (!(value instanceof Map)) {
				return null;
			}
			value = ((Map<?, ?>) value).get(part);
		}
		return value instanceof Number ? (Number) value : null;
	}
}
