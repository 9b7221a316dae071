package t3.utils.explain.diagram.cells;

import t3.utils.explain.visual.Node2;

/**
 * Base of the image figures.
 */
public abstract class IconCell extends Node2 {

	protected IconCell(Node2 owner) {
		super(owner);
	}
}
