package t3.utils.plan.view;

import org.eclipse.swt.graphics.Image;

/**
 * An overlay image and its place on the canvas.
 */
class PlacedImage {
	private final Image image;
	private final int x, y;

	PlacedImage(Image image, int x, int y) {
		this.image = image;
		this.x = x;
		this.y = y;
	}

	Image getImage() {
		return image;
	}

	int getX() {
		return x;
	}

	int getY() {
		return y;
	}
}
