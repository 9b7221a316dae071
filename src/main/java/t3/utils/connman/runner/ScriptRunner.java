package t3.utils.connman.runner;

import t3.dataman.gui.Application;
import t3.dataman.mongodb.app.ConnectionManager;
import t3.utils.connman.ConnectionInfo;
import t3.utils.connman.ConnectionOptions;

/**
 * A job's hold on one saved connection: the connection that is open in the program, or else one that the
 * runner opens at first use and closes again when released.
 */
public class ScriptRunner {

	private final ConnectionOptions options;
	private ConnectionInfo connection;
	private boolean opened;

	public ScriptRunner(ConnectionOptions options) {
		this.options = options;
	}

	/**
	 * The open connection; throws when it cannot be opened.
	 */
	public synchronized ConnectionInfo getConnectionInfo() {
		if (connection == null) {
			ConnectionManager manager = Application.getInstance().getConnectionManager();
			connection = manager.getConnection(options.getId());
			if (connection == null) {
				connection = manager.openConnection(options, null);
				opened = true;
			}
		}
		return connection;
	}

	/**
	 * Closes the connection if the runner opened it and nothing has replaced it since.
	 */
	public synchronized void release() {
		ConnectionManager manager = Application.getInstance().getConnectionManager();
		if (opened && manager.getConnection(options.getId()) == connection) {
			manager.closeConnection(options.getId());
		}
		connection = null;
		opened = false;
	}
}
