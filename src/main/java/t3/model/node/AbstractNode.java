package t3.model.node;

import t3.model.NodeContent;

/**
 * A node of the resource tree with its content.
 */
public abstract class AbstractNode {

	public abstract NodeContent getContent();

	public abstract String getName();
}
