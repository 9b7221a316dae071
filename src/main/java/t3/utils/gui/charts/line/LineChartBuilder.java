/*
 * Collects chart settings through chained setters, each returning the builder, and hands itself to
 * LineChartView, whose constructor reads these package-visible fields directly. Unset options keep
 * the defaults below: animated, legend visible at the bottom, auto-ranging axes, not paused, and
 * no formatters, title or padding.
 */
package t3.utils.gui.charts.line;

import java.util.function.Consumer;
import java.util.function.Function;

import javafx.geometry.Insets;
import javafx.geometry.Side;
import javafx.scene.input.MouseEvent;

/**
 * Builds a {@link LineChartView}.
 */
public class LineChartBuilder {

	boolean animated = true;
	TooltipFormatter tooltipFormatter;
	/**
	 * Null keeps the y axis's default tick labels.
	 */
	Function<Double, String> valueFormatter;
	/**
	 * Null leaves the chart untitled, whatever paused is.
	 */
	String title;
	Insets padding;
	boolean legendVisible = true;
	boolean paused;
	Side legendSide = Side.BOTTOM;
	/**
	 * Applied to both axes.
	 */
	boolean autoRanging = true;

	public LineChartBuilder animated(boolean animated) {
		this.animated = animated;
		return this;
	}

	public LineChartBuilder tooltipFormatter(TooltipFormatter tooltipFormatter) {
		this.tooltipFormatter = tooltipFormatter;
		return this;
	}

	public LineChartBuilder valueFormatter(Function<Double, String> valueFormatter) {
		this.valueFormatter = valueFormatter;
		return this;
	}

	public LineChartBuilder title(String title) {
		this.title = title;
		return this;
	}

	public LineChartBuilder padding(Insets padding) {
		this.padding = padding;
		return this;
	}

	public LineChartBuilder legendVisible(boolean legendVisible) {
		this.legendVisible = legendVisible;
		return this;
	}

	public LineChartBuilder paused(boolean paused) {
		this.paused = paused;
		return this;
	}

	public LineChartBuilder legendSide(Side legendSide) {
		this.legendSide = legendSide;
		return this;
	}

	public LineChartBuilder autoRanging(boolean autoRanging) {
		this.autoRanging = autoRanging;
		return this;
	}

	/**
	 * Builds the chart; a click on it is handed to the given consumer.
	 */
	public LineChartView build(Consumer<MouseEvent> onClick) {
		// The consumer receives every mouse click on the chart node.
		return new LineChartView(this, onClick);
	}
}
