/*
 * Connects the image phase to ExplainCanvas: prepare sizes the canvas image from the root layer,
 * drawImage turns an ImageSource into an overlay, and render builds the final picture. prepare
 * must run before render, since renderImage uses the size set there.
 */
package t3.utils.plan.view;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;

import t3.utils.explain.visual.Figure;
import t3.utils.explain.visual.ImageLayerBase;
import t3.utils.explain.visual.DiagramNode;

public class ImageLayer extends ImageLayerBase {

	@Override
	public void prepare() {
		// image size

		SectionLayer rootLayer = (SectionLayer)getContext().getRootLayer();
		getExplainCanvas().setImageSize(rootLayer.getWidth(), rootLayer.getHeight());
	}

	public void drawImage(ImageSource source, Point location) {
	    var width = source.getWidth();
	    var height = source.getHeight();
	    var color = source.getBackgroundColor();
		// The background color fills both color arguments; the canvas then owns the new image.
		Image image = new Image(source.getDisplay(), 
				new ImageSourceDrawer(this, color, color, width, height, source), width, height);
		getExplainCanvas().addOverlay(image, location.x, location.y);
	}

	@Override
	public void render() {
		// render the image

		getExplainCanvas().renderImage();
	}

	private ExplainCanvas getExplainCanvas() {
		return (ExplainCanvas)getContext().getDocumentNode();
	}

	@Override
	public Figure createFigure(DiagramNode source) {
		return new ImageFigure(this, source.getX(), source.getY(), source.getWidth(), source.getHeight());
	}
}
