/*
 * Checks that a connection configured for an SSH tunnel reaches the MongoStub through a real sshd
 * process, both from a shell and from the connections view. Setup creates client and host keys
 * with ssh-keygen, authorizes the client key, writes an sshd_config for a free loopback port,
 * starts sshd in the foreground and polls until that port accepts connections. tunnelled() builds
 * options that use this sshd and key for the current OS user. Each test then checks that traffic
 * goes to a local tunnel port rather than straight to the stub's port.
 */
package t3.utils.shell;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import org.eclipse.swt.widgets.Display;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import com.mongodb.client.MongoClient;

import stubs.mongo.MongoStub;
import t3.dataman.gui.Application;
import t3.dataman.gui.DataManApp;
import t3.dataman.gui.MainWindow;
import t3.utils.connectiontree.ConnectionNode;
import t3.utils.connectiontree.ConnectionTreeView;
import t3.utils.connectiontree.OpenConnectionNode;
import t3.utils.connman.ConnectionOptions;
import t3.utils.connman.hosts.ServerAddress;
import t3.utils.connman.ssl.SslOptions;
import t3.utils.security.secrets.SecretValue;
import t3.utils.settings.ShortcutChangeNotifier;

/**
 * A shell or the connections view whose connection asks for an SSH tunnel, through Debian's sshd started on 127.0.0.1 with a key of its own.
 */
class SshTunnelTest {

	static MongoStub mongo;
	static Process sshd;
	static int sshPort;
	static Path clientKey;

	@BeforeAll
	static void start(@TempDir Path dir) throws Exception {
		System.setProperty(ShortcutChangeNotifier.FILE_PROPERTY, dir.resolve("settings.properties").toString());
		mongo = MongoStub.start(0);
		clientKey = dir.resolve("client_key");
		// The client key is written in PEM format with an empty passphrase (-N ""), so it can be
		// loaded without a prompt.
		exec("ssh-keygen", "-q", "-t", "rsa", "-m", "PEM", "-N", "", "-f", clientKey.toString());
		exec("ssh-keygen", "-q", "-t", "ed25519", "-N", "", "-f", dir.resolve("host_key").toString());
		// authorized_keys holds only the client's public key, so that key is the one sshd accepts.
		Files.copy(dir.resolve("client_key.pub"), dir.resolve("authorized_keys"));
		// Asks the OS for a free port and closes the socket so sshd can bind it; another process
		// could take the port in the meantime.
		try (ServerSocket socket = new ServerSocket(0)) {
			sshPort = socket.getLocalPort();
		}
		// StrictModes no stops sshd from rejecting key files because of their ownership or
		// permissions in the temporary directory, and PasswordAuthentication no leaves the key as
		// the only way to log in.
		Files.writeString(dir.resolve("sshd_config"), "ListenAddress 127.0.0.1\nPort " + sshPort + "\nHostKey "
				+ dir.resolve("host_key") + "\nAuthorizedKeysFile " + dir.resolve("authorized_keys")
				+ "\nPasswordAuthentication no\nPermitRootLogin prohibit-password\nStrictModes no\nUsePAM no\nPidFile none\n");
		// sshd refuses to start unless its privilege separation directory exists.
		Files.createDirectories(Paths.get("/run/sshd"));
		// -D keeps sshd in the foreground as a child process that stop() can destroy, and -e sends
		// its log to stderr, which is merged into sshd.log.
		sshd = new ProcessBuilder("/usr/sbin/sshd", "-D", "-e", "-f", dir.resolve("sshd_config").toString())
				.redirectErrorStream(true).redirectOutput(dir.resolve("sshd.log").toFile()).start();
		// Waits up to 100 × 100 ms = 10 s for sshd to listen; if it never does, setup still
		// returns and the tests fail when they connect.
		for (int i = 0; i < 100 && !listening(sshPort); i++) {
			Thread.sleep(100);
		}
	}

	static void exec(String... command) throws Exception {
		// inheritIO shows the tool's output in the test log, and a non-zero exit code fails the
		// setup.
		assertEquals(0, new ProcessBuilder(command).inheritIO().start().waitFor());
	}

	static boolean listening(int port) {
		// Only whether the connect succeeds matters; the socket is closed at once.
		try (Socket socket = new Socket("127.0.0.1", port)) {
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	@AfterAll
	static void stop() {
		sshd.destroy();
		mongo.stop();
	}

	static ConnectionOptions tunnelled() {
		ConnectionOptions options = new ConnectionOptions();
		options.setName("tunnelled");
		options.setHosts(List.of(new ServerAddress("127.0.0.1", mongo.getPort())));
		options.setSshTunnelEnabled(true);
		options.setSshHost("127.0.0.1");
		options.setSshPort(sshPort);
		// Logs in as the OS user running the tests, whose key was authorized above.
		options.setSshUser(System.getProperty("user.name"));
		options.setSshKeyFile(clientKey.toString());
		return options;
	}

	@ParameterizedTest
	@ValueSource(booleans = { false, true })
	void shellConnectsThroughTheTunnel(boolean mongosh) throws Exception {
		MongoShell shell = ShellSessionTest.open(mongosh, tunnelled(), "tunnelled");
		try {
			// The map goes from the local forwarded address to the remote server address, and the
			// test takes its single entry.
			Map<?, ?> tunnels = (Map<?, ?>) shell.getTunnelAddresses().orElseThrow();
			String local = (String) tunnels.keySet().iterator().next();
			assertEquals("127.0.0.1:" + mongo.getPort(), tunnels.get(local));
			// The shell reports the local end of the tunnel as its host, not the stub's address.
			assertEquals(local, shell.getStatus().getHost());
			ShellOutput inserted = shell.executeSafely(new ShellCommand("db.t.insertOne({via: 'ssh'})", true), null, null, null);
			assertTrue(inserted.getText().contains("acknowledged"), inserted.getText());
		} finally {
			shell.stop(true);
		}
	}

	@Test
	void connectionsViewOpensTheConnectionThroughItsTunnelWhichClosesWithIt() throws Exception {
		Display display = Display.getDefault();
		// Starts the full application on the SWT display so the connection tree view exists.
		DataManApp.start(display);
		try {
			ConnectionTreeView view = Application.getInstance().getConnectionTreeView();
			ConnectionOptions options = tunnelled();
			// The new node is found afterwards by matching its connectionId property against the
			// options' id.
			view.addConnection(options, new SslOptions(), new SecretValue());
			CompletableFuture<OpenConnectionNode> open = view.open(view.getRootNodes().stream()
					.filter(node -> node instanceof ConnectionNode c && options.getId().toString().equals(c.getProperty("connectionId")))
					.findFirst().orElseThrow());
			// The test runs on the UI thread, so it dispatches events itself while the open
			// completes instead of blocking on the future.
			while (!open.isDone()) {
				display.readAndDispatch();
			}
			MongoClient client = open.join().getConnectionInfo().getClient();
			// The port of the client's first server is the one it actually dials; a port different
			// from the stub's shows the traffic goes through the tunnel.
			int local = client.getClusterDescription().getServerDescriptions().get(0).getAddress().getPort();
			assertNotEquals(mongo.getPort(), local);
			// Closing the connection must also close its tunnel's listening socket, which the wait
			// below checks.
			Application.getInstance().getConnectionManager().closeConnection(options.getId());
			// the closed server socket stops listening once its accepting thread has woken
			for (int i = 0; i < 50 && listening(local); i++) {
				Thread.sleep(100);
			}
			// The loop above allows up to 50 × 100 ms = 5 s for the port to stop accepting before
			// this check.
			assertFalse(listening(local));
		} finally {
			// Closing the main window shell ends the application started above.
			MainWindow.getShell().close();
		}
	}
}
