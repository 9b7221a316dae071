/*
 * Lists the database's users: loadItems runs usersInfo on this connection's database and adds a
 * UserNode named by each returned document's "user" field.
 */
package t3.utils.connectiontree.groups;

import java.util.List;

import org.bson.Document;

import t3.utils.connectiontree.DatabaseNode;
import t3.utils.connectiontree.UserNode;

/**
 * The users defined in the database (usersInfo).
 */
public class UsersFolder extends GroupNode {

	public UsersFolder(DatabaseNode database) {
		super(database, "Users");
	}

	@Override
	protected void loadItems() {
		Document reply = getConnectionInfo().getDatabase(database.getName()).runCommand(new Document("usersInfo", 1));
		// A reply without a "users" array gives an empty folder instead of an error.
		for (Document user : reply.getList("users", Document.class, List.of())) {
			items.add(new UserNode(user.getString("user"), this));
		}
	}
}
