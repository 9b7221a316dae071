/*
 * Shows one line of text as a figure: setting the value updates the text, which is measured to
 * size the figure, and painting draws it at the origin in the themed text color over the figure's
 * background.
 */
package t3.utils.explain.figure;

import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;

import t3.utils.explain.visual.DiagramNode;
import t3.utils.explain.diagram.RenderContext;
import t3.utils.explain.diagram.cells.CaptionCell;
import t3.utils.explain.diagram.view.FeatureSet;
import t3.utils.explain.diagram.view.FigureRenderContext;
import t3.utils.gui.theming.Theme;

/**
 * A {@link CaptionFigure} displays a one-liner label.
 * 
 *
 */
public class CaptionFigure extends CaptionCell implements FeatureSet {
	
	public CaptionFigure(DiagramNode owner) {
		super(owner);
	}
	
	@Override
	public void setValue(long value) {
		super.setValue(value);
		// Measured after super.setValue so the size follows the text as it stands after the new
		// value.
		Point size = measureText(getText());
		setWidth(size.x);
		setHeight(size.y);
		

	}
	
	@Override
	public void paint(GC gc) {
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
