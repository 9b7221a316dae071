/*
 * Lists the database's roles: loadItems runs the rolesInfo command on this connection's database
 * and adds a RoleNode for each returned role document, named by its "role" field.
 */
package t3.utils.connectiontree.groups;

import java.util.List;

import org.bson.Document;

import t3.utils.access.model.Principal;
import t3.utils.access.model.PrincipalType;
import t3.utils.connectiontree.DatabaseNode;
import t3.utils.connectiontree.RoleNode;

/**
 * The roles defined in the database (rolesInfo).
 */
public class RolesFolder extends GroupNode {

	public RolesFolder(DatabaseNode database) {
		super(database, "Roles");
	}

	@Override
	protected void loadItems() {
		Document reply = getConnectionInfo().getDatabase(database.getName()).runCommand(new Document("rolesInfo", 1));
		// A reply without a "roles" array yields an empty folder instead of an error.
		for (Document role : reply.getList("roles", Document.class, List.of())) {
			items.add(new RoleNode(new Principal(role.getString("role"), PrincipalType.ROLE), this));
		}
	}
}
