package t3.utils.connman.model;

/**
 * One server of a connection: host and port.
 */
public class ServerEndpoint {

	private final String host;
	private final int port;

	public ServerEndpoint(String host, int port) {
		this.host = host;
		this.port = port;
	}

	public String getHost() {
		return host;
	}

	public int getPort() {
		return port;
	}
}
