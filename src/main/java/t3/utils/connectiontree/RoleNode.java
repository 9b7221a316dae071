/*
 * Tree node for one role, named by the role's name at construction, which keeps the whole
 * Principal for getRole.
 */
package t3.utils.connectiontree;

import t3.utils.access.model.Principal;
import t3.utils.connectiontree.groups.GroupNode;

/**
 * A role defined in a database.
 */
public class RoleNode extends ChildNode {

	private final Principal role;

	public RoleNode(Principal role, GroupNode parent) {
		super(role.getName(), parent);
		this.role = role;
	}

	public Principal getRole() {
		return role;
	}
}
