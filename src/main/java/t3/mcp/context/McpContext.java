package t3.mcp.context;

import java.util.UUID;

import t3.dataman.mongodb.app.ConnectionManager;
import t3.utils.connman.ConnectionInfo;

/**
 * What the MCP tools reach of the running program: its open connections.
 */
public class McpContext {

	private final ConnectionManager connectionManager;

	public McpContext(ConnectionManager connectionManager) {
		this.connectionManager = connectionManager;
	}

	/**
	 * The open connection with that id, or null.
	 */
	public ConnectionInfo getConnection(UUID connectionId) {
		return connectionManager.getConnection(connectionId);
	}
}
