package t3.utils.connman.hosts;

/**
 * One host of a connection, with its replica set state when the connection knows it.
 */
public class HostInfo extends ServerAddress {

	public enum State {
		PRIMARY, SECONDARY, UNKNOWN;

		public boolean isPrimary() {
			return this == PRIMARY;
		}
	}

	private final State state;

	public HostInfo(String host, int port) {
		this(host, port, State.UNKNOWN);
	}

	public HostInfo(String host, int port, State state) {
		super(host, port);
		this.state = state;
	}

	public State getState() {
		return state;
	}
}
