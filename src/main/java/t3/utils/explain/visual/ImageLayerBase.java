package t3.utils.explain.visual;

import java.util.List;

/**
 * The rendering pass of a diagram: size the image, draw each node as a figure, render.
 */
public abstract class ImageLayerBase {

	FigureContext context;

	public FigureContext getContext() {
		return context;
	}

	public abstract void prepare();

	public abstract void render();

	public abstract Figure createFigure(DiagramNode source);

	/**
	 * Draws each node as one figure; a container's children are drawn one by one.
	 */
	public void draw(List<DiagramNode> nodes) {
		for (DiagramNode node : nodes) {
			if (node.isContainer()) {
				draw(node.getChildren());
			} else {
				createFigure(node).draw(node);
			}
		}
	}
}
