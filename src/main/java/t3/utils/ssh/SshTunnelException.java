package t3.utils.ssh;

/**
 * An SSH tunnel that could not be opened.
 */
public class SshTunnelException extends SshException {

	public SshTunnelException(String message) {
		super(message);
	}

	public SshTunnelException(String message, Throwable cause) {
		super(message, cause);
	}
}
