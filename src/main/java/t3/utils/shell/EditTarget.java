package t3.utils.shell;

import com.mongodb.ServerAddress;

/**
 * Writes a server address as the shell's connection strings name it.
 */
public class EditTarget {

	/** "host:port" */
	public static String toHostPort(ServerAddress address) {
		return address.getHost() + ":" + address.getPort();
	}
}
