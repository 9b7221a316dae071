/*
 * Lays out and paints one plan node as a rounded box of centred text lines. setModel builds the
 * lines from the node (its type, the wrapped display name when that is not empty, and the stage
 * time when it is not negative) and sizes the box from their measured extents. paint then draws
 * the border and the same lines, so setModel must run before paint.
 */
package t3.utils.explain.visual.view.figure;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;

import t3.utils.BinarySubtypes;
import t3.utils.explain.PlanNode;
import t3.utils.explain.diagram.RenderContext;
import t3.utils.explain.diagram.view.FigureRenderContext;
import t3.utils.explain.figure.TextLayer;
import t3.utils.explain.visual.DiagramNode;
import t3.utils.gui.theming.Theme;
import t3.utils.plan.view.Hoverable;

/**
 * The box of one plan stage: its name, its details and its time.
 */
public class TextLayerFigure extends TextLayer implements Hoverable {

	/**
	 * Passed with the display name to BinarySubtypes.wrapText.
	 */
	private static final int CHARACTERS_PER_LINE = 32;

	private PlanNode model;
	private final List<String> lines = new ArrayList<>();

	public TextLayerFigure(DiagramNode owner) {
		super(owner);
	}

	@Override
	public PlanNode getModel() {
		return model;
	}

	public void setModel(PlanNode model) {
		this.model = model;
		setFeature(model.getHint());
		lines.add(model.getType());
		if (!model.getDisplayName().isEmpty()) {
			lines.add(BinarySubtypes.wrapText(model.getDisplayName(), CHARACTERS_PER_LINE));
		}
		long time = model.getStage().getTimeMillis();
		// A negative time adds no line; 1234567 gives "1,234,567 ms", grouped by the default
		// locale.
		if (time >= 0) {
			lines.add(String.format("%,d ms", time));
		}
		// The box is as wide as the widest line and as tall as all lines stacked.
		int width = 0, height = 0;
		for (String line : lines) {
			Point size = measureText(line);
			width = Math.max(width, size.x);
			height += size.y;
		}
		setWidth(Math.max(width, 8 * getUnitSize()) + 2 * getUnitSize());
		setHeight(height + getUnitSize());
	}

	@Override
	public void paint(GC gc) {
		// The border takes palette colour 4 for a stage named FAILURE, else 3.
		gc.setForeground(getPaletteColor(model.getStage().getName().equals("FAILURE") ? 4 : 3));
		gc.drawRoundRectangle(0, 0, getWidth() - 1, getHeight() - 1, getUnitSize(), getUnitSize());
		gc.setForeground(Theme.getColor("text", getPaletteColor(2)));
		prepareGc(gc);
		// Starts half a unit down, matching the unit of vertical padding added in setModel; each
		// line is centred horizontally.
		int y = getUnitSize() / 2;
		for (String line : lines) {
			// DRAW_DELIMITER makes the wrapped name's line breaks count in both measuring and
			// drawing, so a multi-line entry moves y by its full height.
			Point size = gc.textExtent(line, SWT.DRAW_DELIMITER);
			gc.drawText(line, (getWidth() - size.x) / 2, y, SWT.DRAW_DELIMITER | SWT.DRAW_TRANSPARENT);
			y += size.y;
		}
	}

	@Override
	protected void prepare(RenderContext context) {
		// The cast requires a FigureRenderContext; any other context throws ClassCastException.
		prepareFigure((FigureRenderContext) context);
	}
}
