package t3.utils.gui.charts.line;

/**
 * Gives the tooltip text of one point of a line.
 */
@FunctionalInterface
public interface TooltipFormatter {

	String format(ChartPoint point, String seriesName, Object value);
}
