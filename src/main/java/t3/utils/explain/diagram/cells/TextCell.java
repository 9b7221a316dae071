package t3.utils.explain.diagram.cells;

import t3.utils.explain.visual.Node2;
import t3.utils.explain.visual.node.ImageNode;

/**
 * A one-line text of a document count.
 */
public abstract class TextCell extends Node2 implements ImageNode {

	private String text = "";

	protected TextCell(Node2 owner) {
		super(owner);
	}

	public void setTime(long count) {
		text = String.format("%,d", count);
	}

	public String getText() {
		return text;
	}
}
