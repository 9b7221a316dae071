package t3.utils.shell;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import stubs.mongo.MongoStub;
import t3.utils.connman.ConnectionOptions;
import t3.utils.connman.hosts.ServerAddress;
import t3.utils.settings.ShortcutChangeNotifier;

/**
 * A shell whose connection asks for an SSH tunnel, through Debian's sshd started on 127.0.0.1 with a key of its own.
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
		exec("ssh-keygen", "-q", "-t", "rsa", "-m", "PEM", "-N", "", "-f", clientKey.toString());
		exec("ssh-keygen", "-q", "-t", "ed25519", "-N", "", "-f", dir.resolve("host_key").toString());
		Files.copy(dir.resolve("client_key.pub"), dir.resolve("authorized_keys"));
		try (ServerSocket socket = new ServerSocket(0)) {
			sshPort = socket.getLocalPort();
		}
		Files.writeString(dir.resolve("sshd_config"), "ListenAddress 127.0.0.1\nPort " + sshPort + "\nHostKey "
				+ dir.resolve("host_key") + "\nAuthorizedKeysFile " + dir.resolve("authorized_keys")
				+ "\nPasswordAuthentication no\nPermitRootLogin prohibit-password\nStrictModes no\nUsePAM no\nPidFile none\n");
		Files.createDirectories(Paths.get("/run/sshd"));
		sshd = new ProcessBuilder("/usr/sbin/sshd", "-D", "-e", "-f", dir.resolve("sshd_config").toString())
				.redirectErrorStream(true).redirectOutput(dir.resolve("sshd.log").toFile()).start();
		for (int i = 0; i < 100 && !listening(sshPort); i++) {
			Thread.sleep(100);
		}
	}

	static void exec(String... command) throws Exception {
		assertEquals(0, new ProcessBuilder(command).inheritIO().start().waitFor());
	}

	static boolean listening(int port) {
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

	@ParameterizedTest
	@ValueSource(booleans = { false, true })
	void shellConnectsThroughTheTunnel(boolean mongosh) throws Exception {
		ConnectionOptions options = new ConnectionOptions();
		options.setName("tunnelled");
		options.setHosts(List.of(new ServerAddress("127.0.0.1", mongo.getPort())));
		options.setSshTunnelEnabled(true);
		options.setSshHost("127.0.0.1");
		options.setSshPort(sshPort);
		options.setSshUser(System.getProperty("user.name"));
		options.setSshKeyFile(clientKey.toString());
		MongoShell shell = ShellSessionTest.open(mongosh, options, "tunnelled");
		try {
			Map<?, ?> tunnels = (Map<?, ?>) shell.getTunnelAddresses().orElseThrow();
			String local = (String) tunnels.keySet().iterator().next();
			assertEquals("127.0.0.1:" + mongo.getPort(), tunnels.get(local));
			assertEquals(local, shell.getStatus().getHost());
			ShellOutput inserted = shell.executeSafely(new ShellCommand("db.t.insertOne({via: 'ssh'})", true), null, null, null);
			assertTrue(inserted.getText().contains("acknowledged"), inserted.getText());
		} finally {
			shell.stop(true);
		}
	}
}
