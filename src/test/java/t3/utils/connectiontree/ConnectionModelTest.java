/*
 * Checks two persistence paths for connection settings. In the first, a connection is written
 * through one ConnectionStorage and read back through a new one on the same file, so every checked
 * value has to survive the file round trip. In the second, a TLS override is saved for a
 * connection id, applied to the options, checked and then cleared through the shared
 * SslSettingsManager instance.
 */
package t3.utils.connectiontree;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import t3.auth.SslSettingsManager;
import t3.utils.connman.AuthMechanism;
import t3.utils.connman.ConnectionOptions;
import t3.utils.connman.hosts.ServerAddress;
import t3.utils.connman.ssl.SslOptions;
import t3.utils.connman.sync.ConnectionStorage;
import t3.utils.connman.tls.TlsSettings.TlsVersion;
import t3.utils.security.secrets.SecretValue;

class ConnectionModelTest {

	@Test
	void savedConnectionComesBackFromTheFile(@TempDir Path dir) {
		ConnectionOptions options = new ConnectionOptions();
		options.setName("local");
		options.setHosts(List.of(new ServerAddress("127.0.0.1", 27018), ServerAddress.parse("db2:27019")));
		options.setAuthMechanism(AuthMechanism.SHA256);
		options.setUserName("alice");
		options.setPassword(new SecretValue("secret"));
		options.setReadOnly(true);
		// The write goes through one storage instance and the read below through another, so
		// memory-only state cannot satisfy the checks.
		new ConnectionStorage(dir.resolve("connections.json")).addConnections(List.of(options));

		ConnectionOptions read = (ConnectionOptions) new ConnectionStorage(dir.resolve("connections.json")).get(options.getId());
		assertEquals("local", read.getName());
		// Host order is kept, and a parsed "db2:27019" prints back unchanged.
		assertEquals("[127.0.0.1:27018, db2:27019]", read.getHosts().toString());
		assertEquals(AuthMechanism.SHA256, read.getAuthMechanism());
		// The password must come back as the same revealed text after storage.
		assertEquals("secret", read.getPassword().reveal());
		assertTrue(read.isReadOnly());
	}

	@Test
	void tlsOverrideIsSavedAppliedAndCleared(@TempDir Path dir) {
		// The settings file is pointed at the temporary directory so the saved override does not
		// touch any other settings file.
		System.setProperty("nimbusdesk.settings", dir.resolve("settings.properties").toString());
		ConnectionOptions options = new ConnectionOptions();
		// A new options object has a fresh id, so no override exists yet.
		assertFalse(SslSettingsManager.INSTANCE.hasOverride(options.getId()));
		SslOptions ssl = new SslOptions();
		ssl.setUseSsl(true);
		ssl.setAllowInvalidHostnames(true);
		ssl.setTlsVersion(TlsVersion.TLS_1_2);
		SslSettingsManager.INSTANCE.save(options.getId(), ssl);
		assertTrue(SslSettingsManager.INSTANCE.hasOverride(options.getId()));

		// Applying the override copies the saved values into the options. The SNI host was never
		// set and stays null, and an SSL context is produced.
		SslSettingsManager.INSTANCE.apply(options);
		assertTrue(options.getSslOptions().isUseSsl());
		assertTrue(options.getSslOptions().isAllowInvalidHostnames());
		assertEquals(TlsVersion.TLS_1_2, options.getSslOptions().getTlsVersion());
		assertNull(options.getSslOptions().getSniHost());
		assertNotNull(options.getSslContext());

		// After clearing, hasOverride reports false for the same id again.
		SslSettingsManager.INSTANCE.clear(options.getId());
		assertFalse(SslSettingsManager.INSTANCE.hasOverride(options.getId()));
	}
}
