package t3.utils.connectiontree;

import t3.utils.connectiontree.groups.GroupNode;

/**
 * The Collection History of one collection.
 */
public class HistoryNode extends ChildNode {

	public HistoryNode(String name, GroupNode parent) {
		super(name, parent);
	}
}
