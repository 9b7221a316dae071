package t3.utils.explain.figure;

import t3.utils.explain.visual.DiagramNode;

/**
 * A line of text inside a figure; a text of several lines keeps its line breaks.
 */
public abstract class GroupNode extends DiagramNode {

	protected GroupNode(DiagramNode owner) {
		super(owner);
	}

	public abstract void setText(String text);
}
