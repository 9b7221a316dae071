package t3.utils.explain.diagram.cells;

import t3.utils.explain.visual.Node2;
import t3.utils.explain.visual.node.RectNode;

/**
 * Base of the line and arrow figures.
 */
public abstract class ArrowCell extends Node2 implements RectNode {

	protected ArrowCell(Node2 owner) {
		super(owner);
	}
}
