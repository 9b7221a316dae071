/*
 * Opens the stored connection once, at construction, and then mirrors the server's database list
 * as child nodes, which loadDatabases can refresh. The databases list is shared between threads,
 * so every access to it takes its lock. getChildren hands out a copy, so callers can iterate it
 * without holding the lock.
 */
package t3.utils.connectiontree;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.eclipse.jface.viewers.StyledString;

import t3.dataman.gui.StyledStrings;
import t3.utils.connman.ConnectionInfo;
import t3.utils.nodes.TreeContext;
import t3.utils.nodes.TreeNode;

/**
 * A connection that is open, with its databases. Made from the saved connection node, which it opens.
 */
public class OpenConnectionNode extends ConnectionBaseNode implements TreeNode, ContainerNode {

	private final ConnectionNode stored;
	private final ConnectionInfo connection;
	private final List<DatabaseNode> databases = new ArrayList<>();

	public OpenConnectionNode(ConnectionNode stored, TreeContext context) {
		this.stored = stored;
		this.connection = stored.openConnection();
		loadDatabases();
	}

	/**
	 * Lists the databases again from the server.
	 */
	public void loadDatabases() {
		// The server is queried before the lock is taken, so the list is not held during the
		// network call; the list is cleared here, and only addDatabase adds to it.
		List<String> names = connection.getClient().listDatabaseNames().into(new ArrayList<>());
		synchronized (databases) {
			databases.clear();
		}
		for (String name : names) {
			new DatabaseNode(name, this);
		}
	}

	public void addDatabase(DatabaseNode database) {
		synchronized (databases) {
			databases.add(database);
		}
	}

	public ConnectionNode getStoredNode() {
		return stored;
	}

	@Override
	public List getChildren() {
		synchronized (databases) {
			return new ArrayList<>(databases);
		}
	}

	@Override
	public boolean hasChildren() {
		// Always true, so the tree offers to expand the node even when the server lists no
		// databases.
		return true;
	}

	@Override
	public ConnectionInfo getConnectionInfo() {
		return connection;
	}

	@Override
	public OpenConnectionNode getConnection() {
		return this;
	}

	@Override
	public String getName() {
		return connection.getName();
	}

	@Override
	public boolean isReadOnly() {
		return connection.getOptions().isReadOnly();
	}

	@Override
	public BaseNode getParentNode() {
		// An open connection has no parent; it is a root of the tree.
		return null;
	}

	@Override
	public void loadStats(Consumer lambda, boolean refresh) {
		StyledString text = new StyledString();
		StyledStrings.appendLine(text, StyledStrings.labeled("Connection:", getName()));
		StyledStrings.appendLine(text, StyledStrings.labeled("Hosts:", connection.getOptions().getHosts().toString()));
		StyledStrings.appendLine(text, StyledStrings.labeled("Databases:", String.valueOf(getChildren().size())));
		if (isReadOnly()) {
			StyledStrings.appendLine(text, new StyledString("Read-only"));
		}
		lambda.accept(text);
	}

	@Override
	public String toString() {
		return getName();
	}
}
