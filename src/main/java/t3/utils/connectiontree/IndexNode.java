package t3.utils.connectiontree;

import t3.utils.connectiontree.groups.GroupNode;

/**
 * The indexes of a collection.
 */
public class IndexNode extends ChildNode {

	public IndexNode(String name, GroupNode parent) {
		super(name, parent);
	}
}
