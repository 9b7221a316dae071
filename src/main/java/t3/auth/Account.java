package t3.auth;

import java.util.List;

import t3.utils.connman.ConnectionOptions;

/**
 * An account of the session with the connections it manages.
 */
public interface Account {

	ConnectionOptions getMainConnection();

	List<ConnectionOptions> getConnections();
}
