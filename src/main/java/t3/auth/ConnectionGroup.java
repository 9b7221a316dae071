/*
 * Pairs a project's id and name with the list of connections it manages, and offers that list
 * through the Account interface. The list is stored and returned as the caller gave it, so callers
 * share it.
 */
package t3.auth;

import java.util.List;

import t3.utils.connman.ConnectionOptions;

/**
 * One Access Manager project: the connections it manages for the user.
 */
public class ConnectionGroup implements Account {

	private final String projectId;
	private final String name;
	private final List<ConnectionOptions> connections;

	public ConnectionGroup(String projectId, String name, List<ConnectionOptions> connections) {
		this.projectId = projectId;
		this.name = name;
		this.connections = connections;
	}

	public String getProjectId() {
		return projectId;
	}

	public String getName() {
		return name;
	}

	/**
	 * The project's first connection.
	 */
	@Override
	public ConnectionOptions getMainConnection() {
		// Throws IndexOutOfBoundsException for a project with no connections;
		// AccessManagerSession.getAccounts filters such groups out.
		return connections.get(0);
	}

	@Override
	public List<ConnectionOptions> getConnections() {
		return connections;
	}
}
