package t3.utils.explain.figure;

import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;

import t3.utils.explain.visual.DiagramNode;
import t3.utils.explain.diagram.RenderContext;
import t3.utils.explain.diagram.cells.TextCell;
import t3.utils.explain.diagram.view.FeatureSet;
import t3.utils.explain.diagram.view.FigureRenderContext;
import t3.utils.gui.theming.Theme;

/**
 * A {@link TextFigure} displays only a line of text with the background color of the figure and the themed text color.
 * 
 */
public class TextFigure extends TextCell implements FeatureSet {
	
	public TextFigure(DiagramNode owner) {
		super(owner);
	}
	
	@Override
	public void setCount(long count) {
		// The text is measured after super.setCount, so the size matches the text just set.
		super.setCount(count);
		Point size = measureText(getText());
		setWidth(size.x);
		setHeight(size.y);
	}

	@Override
	public void paint(GC gc) {
		// drawText fills behind the glyphs with the GC background, so the figure background is set
		// first.
		gc.setBackground(getBackgroundColor());
		gc.setForeground(Theme.getColor("text", getPaletteColor(2)));

		prepareGc(gc);
		gc.drawText(getText(), 0, 0);
	}

	@Override
	public void prepare(RenderContext context) {
		prepareFigure((FigureRenderContext) context);
	}

}
