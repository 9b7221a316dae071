package t3.utils.explain.diagram.cells;

import t3.utils.explain.visual.DiagramNode;
import t3.utils.explain.visual.node.RectNode;

/**
 * Base of the line and arrow figures.
 */
public abstract class ArrowCell extends DiagramNode implements RectNode {

	protected ArrowCell(DiagramNode owner) {
		super(owner);
	}
}
