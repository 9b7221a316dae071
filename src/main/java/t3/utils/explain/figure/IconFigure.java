/*
 * Draws one cached image at the figure's origin; loadIcon fetches the image by path and sizes the
 * figure to it, so it must run before painting.
 */
package t3.utils.explain.figure;

import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;

import t3.utils.explain.visual.DiagramNode;
import t3.utils.explain.diagram.RenderContext;
import t3.utils.explain.diagram.cells.IconCell;
import t3.utils.explain.diagram.view.FeatureSet;
import t3.utils.explain.diagram.view.FigureRenderContext;
import t3.utils.gui.ImageCache;

public class IconFigure extends IconCell implements FeatureSet {
	
	private Image icon;
	
	public IconFigure(DiagramNode owner) {
		super(owner);
	}

	@Override
	public void paint(GC gc) {
		gc.drawImage(icon, 0, 0);
	}
	
	public void loadIcon(String iconPath) {
		icon = ImageCache.getImage(iconPath);
		// size the figure to the icon
		setWidth(icon.getBounds().width);
		setHeight(icon.getBounds().height);
	}

	@Override
	protected void prepare(RenderContext context) {
		// The cast requires a FigureRenderContext; any other context type fails.
		prepareFigure((FigureRenderContext) context);
	}
	
}
