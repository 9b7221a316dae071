package t3.utils.connectiontree;

import t3.utils.connectiontree.groups.GroupNode;

/**
 * A user defined in a database.
 */
public class UserNode extends ChildNode {

	public UserNode(String name, GroupNode parent) {
		super(name, parent);
	}
}
