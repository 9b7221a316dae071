/*
 * Wraps a JavaFX LineChart with number axes, configured once from a LineChartBuilder. setData
 * rebuilds every series from ChartSeriesData and keeps each ChartPoint as its data item's extra
 * value, so one shared tooltip can be filled from it. setPaused rewrites the title. Both public
 * mutators run their work on the JavaFX thread: directly when already on it, else through
 * Platform.runLater.
 */
package t3.utils.gui.charts.line;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import javafx.application.Platform;
import javafx.scene.chart.LineChart;
import javafx.scene.chart.NumberAxis;
import javafx.scene.chart.XYChart;
import javafx.scene.control.Tooltip;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Region;
import javafx.util.StringConverter;

/**
 * A line chart of number series over a number key (seconds), on JavaFX's line chart.
 */
public class LineChartView {

	private final LineChart<Number, Number> chart;
	private final String title;
	private final TooltipFormatter tooltipFormatter;
	private Tooltip tooltip;

	LineChartView(LineChartBuilder builder, Consumer<MouseEvent> onClick) {
		NumberAxis xAxis = new NumberAxis();
		xAxis.setForceZeroInRange(false);
		// Shows x values in seconds as minutes:seconds, adding tenths when not whole. E.g. 75.3
		// gives 753 tenths, then "1:15", then "1:15.3"; 60 gives "1:00".
		xAxis.setTickLabelFormatter(converter(value -> {
			long tenths = Math.round(value.doubleValue() * 10);
			String text = String.format("%d:%02d", tenths / 600, tenths / 10 % 60);
			return tenths % 10 == 0 ? text : text + "." + tenths % 10;
		}));
		NumberAxis yAxis = new NumberAxis();
		yAxis.setAutoRanging(builder.autoRanging);
		xAxis.setAutoRanging(builder.autoRanging);
		if (builder.valueFormatter != null) {
			yAxis.setTickLabelFormatter(converter(value -> builder.valueFormatter.apply(value.doubleValue())));
		}
		chart = new LineChart<>(xAxis, yAxis);
		chart.setAnimated(builder.animated);
		chart.setLegendVisible(builder.legendVisible);
		chart.setLegendSide(builder.legendSide);
		if (builder.padding != null) {
			chart.setPadding(builder.padding);
		}
		title = builder.title;
		tooltipFormatter = builder.tooltipFormatter;
		chart.setTitle(titleFor(builder.paused));
		chart.addEventHandler(MouseEvent.MOUSE_CLICKED, onClick::accept);
	}

	/**
	 * Adapts a formatting function to an axis converter; fromString reads the text as a Double.
	 */
	private static StringConverter<Number> converter(java.util.function.Function<Number, String> format) {
		return new StringConverter<>() {
			@Override
			public String toString(Number value) {
				return format.apply(value);
			}

			@Override
			public Number fromString(String text) {
				return Double.valueOf(text);
			}
		};
	}

	public Region getNode() {
		return chart;
	}

	/**
	 * Replaces the lines of the chart. Runs on the JavaFX thread.
	 */
	public void setData(List<ChartSeriesData> data) {
		onFxThread(() -> {
			// Made lazily on the JavaFX thread, then shared by all points of all series.
			if (tooltip == null) {
				tooltip = new Tooltip();
			}
			List<XYChart.Series<Number, Number>> lines = new ArrayList<>();
			for (ChartSeriesData seriesData : data) {
				XYChart.Series<Number, Number> line = new XYChart.Series<>();
				line.setName(seriesData.getName());
				for (ChartPoint point : seriesData.getPoints()) {
					// The key must be a Number or the cast fails; the ChartPoint itself is kept as
					// the extra value for the tooltip.
					line.getData().add(new XYChart.Data<>((Number) point.getKey(), point.getYValue(), point));
				}
				lines.add(line);
			}
			// setAll replaces the previous series in one change.
			chart.getData().setAll(lines);
			if (tooltipFormatter != null) {
				// one tooltip for the chart, its text made when the pointer enters a point
				for (XYChart.Series<Number, Number> line : lines) {
					for (XYChart.Data<Number, Number> item : line.getData()) {
						// Runs after setAll because the chart gives items their nodes when series
						// are added to it; items without a node get no handler.
						if (item.getNode() != null) {
							item.getNode().setOnMouseEntered(e -> {
								// The text is set on entry, so the shared tooltip describes the
								// point under the pointer, with the item's y value passed as the
								// value.
								tooltip.setText(tooltipFormatter.format((ChartPoint) item.getExtraValue(),
										line.getName(), item.getYValue()));
								Tooltip.install(item.getNode(), tooltip);
							});
						}
					}
				}
			}
		});
	}

	/**
	 * Shows whether the chart is paused in its title.
	 */
	public void setPaused(boolean paused) {
		onFxThread(() -> chart.setTitle(titleFor(paused)));
	}

	private String titleFor(boolean paused) {
		// E.g. the title "CPU" gives "CPU (paused)" when paused; a null title stays null either
		// way.
		return title == null ? null : paused ? title + " (paused)" : title;
	}

	private static void onFxThread(Runnable action) {
		if (Platform.isFxApplicationThread()) {
			action.run();
		} else {
			Platform.runLater(action);
		}
	}
}
