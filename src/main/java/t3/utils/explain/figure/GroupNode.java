package t3.utils.explain.figure;

import t3.utils.explain.visual.Node2;

/**
 * A line of text inside a figure; a text of several lines keeps its line breaks.
 */
public abstract class GroupNode extends Node2 {

	protected GroupNode(Node2 owner) {
		super(owner);
	}

	public abstract void setText(String text);
}
