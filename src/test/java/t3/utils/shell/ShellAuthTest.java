package t3.utils.shell;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.mongo.MongoStub;
import t3.exec.ProcessConnector;
import t3.utils.connman.AuthMechanism;
import t3.utils.connman.ConnectionInfo;
import t3.utils.connman.ConnectionOptions;
import t3.utils.connman.hosts.ServerAddress;
import t3.utils.security.secrets.SecretValue;

/**
 * The authentication scripts of each mechanism, the explanations of failed logins, and the temporary decrypted
 * client key of X.509, with which an X.509 shell starts on the TLS stand-in.
 */
class ShellAuthTest {

	static ConnectionOptions options(AuthMechanism mechanism, String user, String password) {
		ConnectionOptions options = new ConnectionOptions();
		options.setAuthMechanism(mechanism);
		options.setUserName(user);
		options.setPassword(new SecretValue(password));
		return options;
	}

	@Test
	void eachMechanismGetsItsScript() {
		assertEquals("db.auth(\"ann\", \"p\\\"w\");", ShellAuthScripts.buildAuthScript(options(AuthMechanism.SHA256, "ann", "p\"w")));
		assertEquals("db.getSiblingDB(\"$external\").auth({mechanism: \"PLAIN\", user: \"ann\", pwd: \"pw\"});",
				ShellAuthScripts.buildAuthScript(options(AuthMechanism.LDAP, "ann", "pw")));
		assertEquals("db.getSiblingDB(\"$external\").auth({mechanism: \"GSSAPI\", user: \"ann@EX\", serviceName: \"mongodb\"})",
				ShellAuthScripts.buildAuthScript(options(AuthMechanism.KERBEROS, "ann@EX", "")));
		assertEquals("db.getSiblingDB(\"$external\").auth({mechanism: \"MONGODB-X509\"});",
				ShellAuthScripts.buildAuthScript(options(AuthMechanism.X509, "", "")));
		assertEquals("db.getSiblingDB(\"$external\").auth({mechanism: \"MONGODB-AWS\", user: \"key\", pwd: \"secret\"});",
				ShellAuthScripts.buildAuthScript(options(AuthMechanism.MONGODB_AWS, "key", "secret")));
		assertEquals("db.getSiblingDB(\"$external\").auth({mechanism: \"MONGODB-OIDC\"});",
				ShellAuthScripts.buildAuthScript(options(AuthMechanism.OIDC, "", "")));
	}

	@Test
	void failedLoginsAreExplained() {
		String ldap = ShellAuthScripts.explainAuthFailure(options(AuthMechanism.LDAP, "ann", "pw"), "Unsupported mechanism");
		assertTrue(ldap.contains("not supported by the currently configured MongoDB Shell"), ldap);
		String kerberos = ShellAuthScripts.explainAuthFailure(options(AuthMechanism.KERBEROS, "ann@EX", "pw"), "denied");
		assertTrue(kerberos.contains("You are attempting to authenticate as 'ann@EX'") && kerberos.contains("kinit"), kerberos);
		String noPassword = ShellAuthScripts.explainAuthFailure(options(AuthMechanism.SHA256, "ann", ""), "Missing expected field \"pwd\"");
		assertTrue(noPassword.contains("Password is explicitly required"), noPassword);
		assertEquals("Authentication Failed.\n\nbad", ShellAuthScripts.explainAuthFailure(options(AuthMechanism.SHA256, "ann", "pw"), "bad"));
	}

	@Test
	void loginOnAnotherDatabaseWhoseOutputEndsWithTheSuccessLineSucceeds() throws Exception {
		ConnectionOptions options = options(AuthMechanism.SHA256, "ann", "pw");
		options.setAuthenticationDatabase("admin");
		ConnectionInfo info = new ConnectionInfo(options, null);
		ShellStartupSink sink = new ShellStartupSink();
		new MongoShellSession(info, "shop", () -> { }, new ProcessConnector(null), null) {
			@Override
			protected ShellOutput execute(ShellCommand command) {
				return new ShellOutput(command.getCommand().startsWith("db.auth(") ? "a notice\n1\n" : "shop\n", status);
			}
		}.configureShell(info, "shop", List.of(new com.mongodb.ServerAddress("127.0.0.1")), sink, ShellSessionTest.NO_PROGRESS);
		assertTrue(sink.getResult().getText().contains("\nauthenticated\n"), sink.getResult().getText());
	}

	static void keytool(String... args) throws Exception {
		List<String> command = new ArrayList<>(List.of("keytool", "-storetype", "PKCS12"));
		command.addAll(List.of(args));
		assertEquals(0, new ProcessBuilder(command).inheritIO().start().waitFor());
	}

	/** An X.509 connection with a passphrase-encrypted client key (PKCS#12) for the subject CN=ann. */
	static ConnectionOptions x509(Path dir) throws Exception {
		Path store = dir.resolve("client.p12");
		keytool("-genkeypair", "-keystore", store.toString(), "-storepass", "passphrase", "-keyalg", "RSA", "-alias", "client",
				"-dname", "CN=ann");
		ConnectionOptions options = options(AuthMechanism.X509, "", "");
		options.setClientCertPath(store.toString());
		options.setUseClientCertPassword(true);
		options.setClientKeyPassphrase("passphrase".toCharArray(), false);
		return options;
	}

	/** Runs the UI until the work is done, answering "Yes" to the question about the decrypted key. */
	static <T> T confirmed(Callable<T> call) throws Exception {
		Display display = Display.getDefault();
		CompletableFuture<T> work = CompletableFuture.supplyAsync(() -> {
			try {
				return call.call();
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
		// The dialog runs its own event loop, so the answer is given from a timer inside it.
		boolean[] confirmed = { false };
		Runnable answer = new Runnable() {
			public void run() {
				for (Shell dialog : display.getShells()) {
					Button yes = find(dialog, "Yes");
					if (yes != null) {
						confirmed[0] = true;
						yes.notifyListeners(SWT.Selection, new Event());
						return;
					}
				}
				display.timerExec(50, this);
			}
		};
		display.timerExec(50, answer);
		while (!work.isDone()) {
			if (!display.readAndDispatch()) {
				Thread.sleep(10);
			}
		}
		assertTrue(confirmed[0]);
		return work.join();
	}

	@Test
	void encryptedClientKeyIsDecryptedToATemporaryFileAfterConfirmationAndWiped(@TempDir Path dir) throws Exception {
		ConnectionOptions options = x509(dir);
		MongoShell shell = new MongoshConnection(new ConnectionInfo(options, null), "test", () -> { }, new ProcessConnector(null), null);

		ConnectionOptions copy = new ConnectionOptions(options);
		KeyFileCleaner cleaner = confirmed(() -> shell.createTempKeyFile(copy));
		Path keyFile = Path.of(copy.getClientKeyFile());
		assertTrue(keyFile.getFileName().toString().startsWith(MongoShell.TEMP_KEY_PREFIX));
		String pem = Files.readString(keyFile);
		String key = pem.substring(pem.indexOf("-----BEGIN PRIVATE KEY-----\n") + 28, pem.indexOf("\n-----END PRIVATE KEY-----"));
		KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64.getMimeDecoder().decode(key)));
		assertTrue(pem.contains("-----BEGIN CERTIFICATE-----"));
		assertTrue(copy.getClientKeyPassphrase().isEmpty());

		cleaner.close();
		assertFalse(Files.exists(keyFile));
	}

	@Test
	void x509ShellStartsOnTlsWithTheDecryptedKeyThatItDeletes(@TempDir Path dir) throws Exception {
		Path server = dir.resolve("server.p12"), ca = dir.resolve("ca.pem");
		keytool("-genkeypair", "-keystore", server.toString(), "-storepass", "secret", "-keyalg", "EC", "-alias", "stub",
				"-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1");
		keytool("-exportcert", "-rfc", "-keystore", server.toString(), "-storepass", "secret", "-alias", "stub", "-file", ca.toString());
		MongoStub mongo = MongoStub.startTls(0, server, "secret".toCharArray());
		ConnectionOptions options = x509(dir);
		options.setHosts(List.of(new ServerAddress("127.0.0.1", mongo.getPort())));
		options.setUseSsl(true);
		options.setRootCaPath(ca.toString());
		MongoShell shell = new MongoshConnection(new ConnectionInfo(options, null), "test", () -> { }, new ProcessConnector(null), null);
		List<Path> keysBefore = temporaryKeys();
		try {
			confirmed(() -> {
				shell.start(ShellSessionTest.NO_PROGRESS);
				return null;
			});
			assertEquals(keysBefore, temporaryKeys(), "the decrypted key file is deleted");
			assertEquals("CN=ann", shell.getStatus().getUser(), shell.getStartupResult().getText());
			ShellOutput inserted = shell.executeSafely(new ShellCommand("db.t.insertOne({via: 'x509'})", true), null, null, null);
			assertTrue(inserted.getText().contains("acknowledged"), inserted.getText());
		} finally {
			shell.stop(true);
			mongo.stop();
		}
	}

	static List<Path> temporaryKeys() throws Exception {
		try (var files = Files.list(Path.of(System.getProperty("java.io.tmpdir")))) {
			return files.filter(f -> f.getFileName().toString().startsWith(MongoShell.TEMP_KEY_PREFIX)).sorted().toList();
		}
	}

	static Button find(Control control, String text) {
		if (control instanceof Button && text.equals(((Button) control).getText())) {
			return (Button) control;
		}
		if (control instanceof org.eclipse.swt.widgets.Composite) {
			for (Control child : ((org.eclipse.swt.widgets.Composite) control).getChildren()) {
				Button found = find(child, text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
