package t3.utils.connman.hosts;

/**
 * One server of a connection: host name and port.
 */
public class ServerAddress {

	private final String host;
	private final int port;

	public ServerAddress(String host, int port) {
		this.host = host;
		this.port = port;
	}

	/**
	 * Reads "host" or "host:port"; the port defaults to 27017.
	 */
	public static ServerAddress parse(String text) {
		String value = text.trim();
		int colon = value.lastIndexOf(':');
		if (colon < 0) {
			return new ServerAddress(value, 27017);
		}
		return new ServerAddress(value.substring(0, colon), Integer.parseInt(value.substring(colon + 1).trim()));
	}

	public String getHost() {
		return host;
	}

	public int getPort() {
		return port;
	}

	@Override
	public String toString() {
		return host + ":" + port;
	}
}
