package t3.utils.explain.diagram.cells;

import t3.utils.explain.visual.DiagramNode;

/**
 * Base of the image figures.
 */
public abstract class IconCell extends DiagramNode {

	protected IconCell(DiagramNode owner) {
		super(owner);
	}
}
