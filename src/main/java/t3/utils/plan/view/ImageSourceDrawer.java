package t3.utils.plan.view;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.internal.TransparencyColorImageGcDrawer;

/**
 * Fills an image with the background and paints the source into it; the transparent colour is
 * left see-through.
 */
class ImageSourceDrawer extends TransparencyColorImageGcDrawer {
	final ImageLayer layer;
	final Color background;
	final ImageSource source;

	ImageSourceDrawer(ImageLayer layer, Color transparent, Color background, int width, int height, ImageSource source) {
		super(transparent);
		this.layer = layer;
		this.background = background;
		this.source = source;
	}

	@Override
	public void drawOn(GC gc, int width, int height) {
		gc.setBackground(background);
		gc.fillRectangle(0, 0, width, height);
		source.paint(gc);
	}
}
