package t3.utils.connectiontree;

import t3.utils.connectiontree.groups.GroupNode;

/**
 * One index of a collection.
 */
public class IndexEntryNode extends ChildNode {

	public IndexEntryNode(String name, GroupNode parent) {
		super(name, parent);
	}
}
