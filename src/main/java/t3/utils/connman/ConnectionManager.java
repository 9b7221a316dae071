package t3.utils.connman;

import java.util.UUID;

import t3.utils.connman.sync.ConnectionStorage;

/**
 * The saved connections of the program.
 */
public class ConnectionManager {

	private static ConnectionManager instance;

	private final ConnectionStorage storage = new ConnectionStorage(ConnectionStorage.defaultFile());

	public static synchronized ConnectionManager getInstance() {
		if (instance == null) {
			instance = new ConnectionManager();
		}
		return instance;
	}

	public ConnectionStorage getStorage() {
		return storage;
	}

	/**
	 * The saved connection with that id, or null.
	 */
	public Object getConnection(UUID id) {
		return storage.get(id);
	}
}
