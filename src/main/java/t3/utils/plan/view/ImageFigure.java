/*
 * Places a diagram node on the canvas as an image: draw keeps the node and hands this figure to
 * the image layer at its fixed x, y. As an image source it reports its own fixed size and takes
 * background, display and painting from that node.
 */
package t3.utils.plan.view;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Display;

import t3.utils.explain.visual.Figure;
import t3.utils.explain.visual.DiagramNode;

/**
 * Draws a node into an image of its own and places it on the canvas at the node's place.
 */
public class ImageFigure implements Figure, ImageSource {
	final ImageLayer layer;
	final int x, y, width, height;
	private DiagramNode node;

	public ImageFigure(ImageLayer layer, int x, int y, int width, int height) {
		this.layer = layer;
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}

	@Override
	public void draw(DiagramNode node) {
		// Draw must come before the delegating getters below, which read this node.
		this.node = node;
		layer.drawImage(this, new Point(x, y));
	}

	@Override
	public int getWidth() {
		return width;
	}

	@Override
	public int getHeight() {
		return height;
	}

	@Override
	public Color getBackgroundColor() {
		return node.getBackgroundColor();
	}

	@Override
	public Display getDisplay() {
		return node.getDisplay();
	}

	@Override
	public void paint(GC gc) {
		node.paint(gc);
	}
}
