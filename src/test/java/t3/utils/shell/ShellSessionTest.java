/*
 * Runs the legacy shell session and the mongosh connection against a MongoStub server, each test
 * opening a shell through open, which builds the connection info, picks the implementation from a
 * boolean and starts it before returning. Tests parameterized on that boolean run the same
 * commands through both implementations. Each test stops its shell in a finally block, so a failed
 * assertion still ends the shell. The class-wide stub is started once before all tests and stopped
 * after them, and its port is read back through mongo.getPort() wherever an address is needed.
 */
package t3.utils.shell;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import t3.utils.connman.hosts.ServerAddress;

import stubs.mongo.MongoStub;
import t3.exec.ProcessConnector;
import t3.utils.connman.ConnectionInfo;
import t3.utils.connman.ConnectionOptions;
import t3.utils.connman.ProgressMonitor;
import t3.utils.settings.ShortcutChangeNotifier;

/**
 * Both shell paths (the legacy session and mongosh) against the mongo stand-in, through the mongosh that
 * scripts/install-mongosh.sh installs.
 */
class ShellSessionTest {

	/**
	 * Progress callback that ignores every event, so starting a shell needs no UI.
	 */
	static final ProgressMonitor NO_PROGRESS = new ProgressMonitor() {
		public void beginTask(String name) {
		}

		public void beginSubTask(String name) {
		}

		public void endTask(String name, boolean successful, boolean cancelled) {
		}
	};

	static MongoStub mongo;

	@BeforeAll
	static void startServer(@TempDir Path home) {
		// Sets the shortcut settings file inside a per-run temporary directory before the stub or
		// any shell starts, so settings are read from and written there.
		System.setProperty(ShortcutChangeNotifier.FILE_PROPERTY, home.resolve("settings.properties").toString());
		// Port 0 lets the stub take any free port; options() reads the chosen one back.
		mongo = MongoStub.start(0);
	}

	@AfterAll
	static void stopServer() {
		mongo.stop();
	}

	/**
	 * Returns a started shell that the caller must stop; both implementations get the same no-op
	 * lambda, connector and nulls, so only the mongosh flag differs between runs.
	 */
	static MongoShell open(boolean mongosh, ConnectionOptions options, String database) throws Exception {
		ConnectionInfo info = new ConnectionInfo(options, null);
		ProcessConnector connector = new ProcessConnector(null);
		MongoShell shell = mongosh ? new MongoshConnection(info, database, () -> { }, connector, null)
				: new MongoShellSession(info, database, () -> { }, connector, null);
		shell.start(NO_PROGRESS);
		return shell;
	}

	static ConnectionOptions options() {
		ConnectionOptions options = new ConnectionOptions();
		options.setName("stub");
		// Loopback address with the stub's chosen port; the host assertion below expects exactly
		// this host:port text.
		options.setHosts(List.of(new ServerAddress("127.0.0.1", mongo.getPort())));
		return options;
	}

	@ParameterizedTest
	@ValueSource(booleans = { false, true })
	void runsCommandsAndSwitchesDatabase(boolean mongosh) throws Exception {
		MongoShell shell = open(mongosh, options(), "shop");
		try {
			ShellStatus status = shell.getStartupResult().getShellStatus();
			assertEquals("127.0.0.1:" + mongo.getPort(), status.getHost());
			assertEquals("shop", status.getDatabase());

			List<Object> lines = new ArrayList<>();
			// The inserted value differs per run (1 for the legacy session, 2 for mongosh) because
			// both runs share collection shop.c on the class-wide stub; in the mongosh run both
			// documents exist, and the find below, sorted by a descending, shows a: 2 first.
			ShellOutput inserted = shell.executeSafely(new ShellCommand("db.c.insertOne({a: " + (mongosh ? 2 : 1) + "})", 0, true, true, true),
					lines::add, () -> false, null);
			assertTrue(inserted.getText().contains("acknowledged"), inserted.getText());
			// The line consumer receives the output and then a null as the end marker, which
			// contains(null) detects.
			assertTrue(lines.contains(null), "the end of the output is signalled");

			ShellOutput found = shell.executeSafely(new ShellCommand("db.c.find({}, {a: 1}).sort({a: -1}).limit(5)", 0, true, true, true),
					null, () -> false, null);
			assertTrue(found.getText().contains(mongosh ? "a: 2" : "a: 1"), found.getText());
			// The find chain is parsed into query info: database shop from the current db,
			// collection c, sort {a: -1} and limit 5, each checked below.
			ShellFindQueryInfo query = (ShellFindQueryInfo) found.getShellQueryInfo();
			assertEquals("shop", query.getDatabase());
			assertEquals("c", query.getCollection());
			assertEquals(-1, query.getSort().get("a"));
			assertEquals(5, query.getLimit());

			// Switching database must update the live status from getStatus, not only the startup
			// result.
			shell.useDatabase("other", false);
			assertEquals("other", shell.getStatus().getDatabase());
		} finally {
			shell.stop(true);
		}
		// Placed after the finally block, so it is checked only when the body passed.
		assertTrue(!shell.isRunning());
	}

	@ParameterizedTest
	@ValueSource(booleans = { false, true })
	void commandAfterACancelledOneShowsItsOwnOutput(boolean mongosh) throws Exception {
		MongoShell shell = open(mongosh, options(), "test");
		try {
			// The cancel supplier turns true one second in while the command sleeps two seconds,
			// so the cancel lands mid-command.
			long cancelAt = System.currentTimeMillis() + 1000;
			ShellOutput cancelled = shell.executeSafely(new ShellCommand("sleep(2000); print('late')", 0, true, true, true),
					null, () -> System.currentTimeMillis() > cancelAt, null);
			// A cancelled command yields the literal text Cancelled rather than partial output.
			assertEquals("Cancelled", cancelled.getText());
			ShellOutput next = shell.executeSafely(new ShellCommand("print('next')", 0, true, true, true), null, () -> false, null);
			// The 'late' print of the cancelled command must not appear here; trim drops the
			// trailing newline.
			assertEquals("next", next.getText().trim());
		} finally {
			shell.stop(true);
		}
	}

	@Test
	void mongoshConnectsOverTlsWithTheRootCaAndAnInvalidHostName(@TempDir Path dir) throws Exception {
		Path server = dir.resolve("server.p12"), ca = dir.resolve("ca.pem");
		ShellAuthTest.keytool("-genkeypair", "-keystore", server.toString(), "-storepass", "secret", "-keyalg", "EC", "-alias", "stub",
				"-dname", "CN=db.example");
		// Exports that certificate as PEM so the client can use it as its root CA.
		ShellAuthTest.keytool("-exportcert", "-rfc", "-keystore", server.toString(), "-storepass", "secret", "-alias", "stub", "-file", ca.toString());
		MongoStub tls = MongoStub.startTls(0, server, "secret".toCharArray());
		ConnectionOptions options = options();
		options.setHosts(List.of(new ServerAddress("127.0.0.1", tls.getPort())));
		options.setUseSsl(true);
		options.setRootCaPath(ca.toString());
		options.setAllowInvalidHostnames(true);
		MongoShell shell = open(true, options, "test");
		try {
			// The startup text is the failure message, so a failed handshake shows the shell's own
			// error.
			assertEquals("127.0.0.1:" + tls.getPort(), shell.getStatus().getHost(), shell.getStartupResult().getText());
		} finally {
			// The shell is stopped before the TLS server it is connected to.
			shell.stop(true);
			tls.stop();
		}
	}
}
