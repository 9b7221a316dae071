/*
 * Paints the canvas image's pixels: a background fill, then every overlay queued on the
 * ExplainCanvas.
 */
package t3.utils.plan.view;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.internal.TransparencyColorImageGcDrawer;

class ImageDrawer extends TransparencyColorImageGcDrawer {
	final ExplainCanvas canvas;

	ImageDrawer(ExplainCanvas canvas, Color backgroundColor) {
		super(backgroundColor);
		this.canvas = canvas;
	}

	@Override
	public void drawOn(GC target, int w, int h) {
		// background

		target.setBackground(canvas.backgroundColor);
		target.setForeground(canvas.textColor);
		target.fillRectangle(0, 0, w, h);

		// overlays

		for (PlacedImage overlay : canvas.overlays) {
			target.drawImage(overlay.getImage(), overlay.getX(), overlay.getY());
		}
	}
}
