/*
 * Draws its text, with each line centred in the width measured when the text was set.
 */
package t3.utils.explain.visual.view.figure;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;

import t3.utils.explain.diagram.RenderContext;
import t3.utils.explain.diagram.view.FigureRenderContext;
import t3.utils.explain.figure.GroupNode;
import t3.utils.explain.visual.DiagramNode;
import t3.utils.gui.theming.Theme;

/**
 * A line of text, or several, centred on each other.
 */
public class GroupFigure extends GroupNode {

	private String text = "";

	public GroupFigure(DiagramNode owner) {
		super(owner);
	}

	@Override
	public void setText(String text) {
		this.text = text;
		// This needs the render context, because measureText takes its display and font from it;
		// the extent spans every line, with tabs expanded.
		Point size = measureText(text);
		setWidth(size.x);
		setHeight(size.y);
	}

	public String getText() {
		return text;
	}

	@Override
	public void paint(GC gc) {
		gc.setBackground(getBackgroundColor());
		gc.setForeground(Theme.getColor("text", getPaletteColor(2)));
		prepareGc(gc);
		int y = 0;
		for (String line : text.split("\n")) {
			Point size = gc.textExtent(line);
			gc.drawText(line, (getWidth() - size.x) / 2, y, SWT.DRAW_TRANSPARENT);
			y += size.y;
		}
	}

	@Override
	protected void prepare(RenderContext context) {
		prepareFigure((FigureRenderContext) context);
	}
}
