/*
 * Classifies a system collection by exact name, each test matching one full name such as
 * "system.js". It is built with both flags false, the slots CollectionsFolder fills for
 * time-series and clustered collections.
 */
package t3.utils.connectiontree;

import t3.utils.connectiontree.groups.GroupNode;

/**
 * A "system." collection, which tells by its name what it holds.
 */
public class SystemCollectionNode extends CollectionNode {

	public SystemCollectionNode(String name, GroupNode parent) {
		super(name, parent, false, false);
	}

	public boolean isCode() {
		return getName().equals("system.js");
	}

	public boolean isUsers() {
		return getName().equals("system.users");
	}

	public boolean isRoles() {
		return getName().equals("system.roles");
	}

	public boolean isIndexes() {
		return getName().equals("system.indexes");
	}

	public boolean isSessions() {
		return getName().equals("system.sessions");
	}
}
