package t3.dataman.gui.h.a.b;

/**
 * What a unit runs on: a database, or the server (no database) of its connection.
 */
public class ConnectionContext {

	private final String database;
	private final String serverName;

	public ConnectionContext(String database, String serverName) {
		this.database = database;
		this.serverName = serverName;
	}

	/**
	 * The database, null for the server.
	 */
	public String getDatabase() {
		return database;
	}

	public String getServerName() {
		return serverName;
	}
}
