package t3.utils.ssh;

import java.io.Closeable;
import java.io.IOException;

import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;

/**
 * A local port forwarded through an SSH server to a remote host and port.
 */
public class SshTunnel implements Closeable {

	private final Session session;
	private final String localHost;
	private final int localPort;
	private final String remoteHost;
	private final int remotePort;

	SshTunnel(Session session, String remoteHost, int remotePort) throws JSchException {
		this.session = session;
		this.localHost = "127.0.0.1";
		// Port 0 lets the system pick a free local port. The port it picks is returned here and
		// kept for getLocalPort.
		this.localPort = session.setPortForwardingL(localHost, 0, remoteHost, remotePort);
		this.remoteHost = remoteHost;
		this.remotePort = remotePort;
	}

	public String getLocalHost() {
		return localHost;
	}

	public int getLocalPort() {
		return localPort;
	}

	public String getRemoteHost() {
		return remoteHost;
	}

	public int getRemotePort() {
		return remotePort;
	}

	public boolean isOpen() {
		return session.isConnected();
	}

	@Override
	public void close() throws IOException {
		session.disconnect();
	}
}
