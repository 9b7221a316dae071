package t3.utils.ssh;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.IOUtils;

import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.mongodb.ServerAddress;

import t3.utils.connman.ConnectionOptions;

/**
 * Opens the SSH tunnels of a connection: through its SSH server, with a password or a private key file.
 */
public class SshTunnels {

	private final ConnectionOptions options;

	private SshTunnels(ConnectionOptions options) {
		this.options = options;
	}

	public static SshTunnels forConnection(ConnectionOptions options) {
		return new SshTunnels(options);
	}

	/** Forwards a free local port to host:port as seen from the SSH server. */
	public SshTunnel openTunnel(String host, int port) throws SshTunnelException {
		try {
			JSch jsch = new JSch();
			if (options.getSshKeyFile() != null && !options.getSshKeyFile().isBlank()) {
				String passphrase = options.getSshKeyPassphrase().reveal();
				jsch.addIdentity(options.getSshKeyFile(), passphrase.isEmpty() ? null : passphrase);
			}
			Session session = jsch.getSession(options.getSshUser(), options.getSshHost(), options.getSshPort());
			if (options.getSshPassword() != null && !options.getSshPassword().isEmpty()) {
				session.setPassword(options.getSshPassword().reveal());
			}
			session.setConfig("StrictHostKeyChecking", "no");
			// a tunnel left open does not keep the program running after its window has closed
			session.setDaemonThread(true);
			session.connect(15000);
			try {
				return new SshTunnel(session, host, port);
			} catch (JSchException e) {
				session.disconnect();
				throw e;
			}
		} catch (JSchException e) {
			throw new SshTunnelException("SSH tunnel to " + host + ":" + port + " through " + options.getSshHost() + ":"
					+ options.getSshPort() + " failed: " + e.getMessage(), e);
		}
	}

	/** One tunnel an address, in their order; when one fails, those opened are closed and its failure is thrown. */
	public List<SshTunnel> openTunnels(List<ServerAddress> addresses) throws SshTunnelException {
		List<SshTunnel> tunnels = new ArrayList<>();
		for (ServerAddress address : addresses) {
			try {
				tunnels.add(openTunnel(address.getHost(), address.getPort()));
			} catch (SshTunnelException e) {
				tunnels.forEach(IOUtils::closeQuietly);
				throw e;
			}
		}
		return tunnels;
	}
}
