package t3.dataman.mongodb.app;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.IOUtils;
import org.bson.Document;

import com.mongodb.ConnectionString;
import com.mongodb.MongoClientSettings;
import com.mongodb.MongoCredential;
import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;
import com.mongodb.connection.ClusterConnectionMode;

import t3.auth.AccessManagerSession;
import t3.auth.SslSettingsManager;
import t3.common.oidc.MongoOidcCallback;
import t3.utils.connman.ConnectionInfo;
import t3.utils.connman.ConnectionOptions;
import t3.utils.connman.hosts.HostInfo;
import t3.utils.ssh.SshTunnel;
import t3.utils.ssh.SshTunnelException;
import t3.utils.ssh.SshTunnels;

/**
 * Opens and closes the live connections.
 */
public class ConnectionManager {

	private final t3.utils.connman.ConnectionManager connectionStore;
	private final Map<UUID, ConnectionInfo> openConnections = new ConcurrentHashMap<>();

	public ConnectionManager(t3.utils.connman.ConnectionManager connectionStore) {
		this.connectionStore = connectionStore;
	}

	/**
	 * The saved connections, looked up by id in every store.
	 */
	public t3.utils.connman.ConnectionManager getConnectionStore() {
		return connectionStore;
	}

	/**
	 * Connects with the options (on the one host, when given), through one SSH tunnel a host when the tunnel is on,
	 * and logs in; throws when a tunnel or the server cannot be reached or the server refuses the login.
	 */
	public ConnectionInfo openConnection(ConnectionOptions options, HostInfo host) {
		SslSettingsManager.INSTANCE.apply(options);
		// A connection of the Access Manager connects through the URI that it gives.
		String managedUri = AccessManagerSession.getInstance().getConnectionUri(options);
		List<SshTunnel> tunnels = managedUri == null && options.isSshTunnelEnabled() ? openTunnels(options, host)
				: List.of();
		MongoClient client = MongoClients.create(managedUri != null
				? MongoClientSettings.builder().applyConnectionString(new ConnectionString(managedUri)).build()
				: buildSettings(options, host, tunnels));
		try {
			client.getDatabase(authDatabase(options, "admin")).runCommand(new Document("ping", 1));
		} catch (RuntimeException e) {
			client.close();
			tunnels.forEach(IOUtils::closeQuietly);
			throw e;
		}
		// the tunnels close with the connection
		ConnectionInfo info = new ConnectionInfo(options, client) {
			@Override
			public void close() {
				super.close();
				tunnels.forEach(IOUtils::closeQuietly);
			}
		};
		ConnectionInfo old = openConnections.put(options.getId(), info);
		if (old != null) {
			old.close();
		}
		return info;
	}

	/**
	 * The open connection with that id, or null.
	 */
	public ConnectionInfo getConnection(UUID id) {
		return openConnections.get(id);
	}

	public void remove(ConnectionInfo info) {
		closeConnection(info.getConnectionId());
	}

	public void closeConnection(UUID id) {
		ConnectionInfo info = openConnections.remove(id);
		if (info != null) {
			info.close();
		}
	}

	/**
	 * One SSH tunnel a host (the one host, when given); when one fails, its message is thrown.
	 */
	private static List<SshTunnel> openTunnels(ConnectionOptions options, HostInfo host) {
		try {
			return SshTunnels.forConnection(options).openTunnels(hosts(options, host));
		} catch (SshTunnelException e) {
			throw new IllegalStateException(e.getMessage(), e);
		}
	}

	/** The one host, when given, else the hosts of the options. */
	private static List<com.mongodb.ServerAddress> hosts(ConnectionOptions options, HostInfo host) {
		return (host != null ? List.of(host) : options.getHosts()).stream()
				.map(a -> new com.mongodb.ServerAddress(a.getHost(), a.getPort())).toList();
	}

	/**
	 * The client's settings: its hosts are the local ends of the tunnels, when there are any.
	 */
	static MongoClientSettings buildSettings(ConnectionOptions options, HostInfo host, List<SshTunnel> tunnels) {
		List<com.mongodb.ServerAddress> hosts = tunnels.isEmpty() ? hosts(options, host)
				: tunnels.stream().map(t -> new com.mongodb.ServerAddress(t.getLocalHost(), t.getLocalPort())).toList();
		MongoClientSettings.Builder builder = MongoClientSettings.builder().applyToClusterSettings(cluster -> {
			cluster.hosts(hosts).serverSelectionTimeout(10, TimeUnit.SECONDS);
			if (host != null) {
				cluster.mode(ClusterConnectionMode.SINGLE);
			} else if (options.getReplicaSetName() != null && !options.getReplicaSetName().isEmpty()) {
				cluster.requiredReplicaSetName(options.getReplicaSetName());
			}
		}).applyToSocketSettings(socket -> socket.connectTimeout(5, TimeUnit.SECONDS));
		if (options.getSslContext() != null) {
			builder.applyToSslSettings(ssl -> ssl.enabled(true).context(options.getSslContext())
					.invalidHostNameAllowed(options.getSslOptions().isAllowInvalidHostnames()));
		}
		if (options.isAuthenticationRequired()) {
			builder.credential(buildCredential(options));
		}
		return builder.build();
	}

	private static MongoCredential buildCredential(ConnectionOptions options) {
		String user = options.getUserName() == null || options.getUserName().isEmpty() ? null : options.getUserName();
		char[] password = options.getPassword().reveal().toCharArray();
		return switch (options.getAuthMechanism()) {
		case SHA256 -> MongoCredential.createScramSha256Credential(user, authDatabase(options, "admin"), password);
		case SHA1 -> MongoCredential.createScramSha1Credential(user, authDatabase(options, "admin"), password);
		case LDAP -> MongoCredential.createPlainCredential(user, authDatabase(options, "$external"), password);
		case X509 -> MongoCredential.createMongoX509Credential(user);
		case KERBEROS -> MongoCredential.createGSSAPICredential(user);
		case MONGODB_AWS -> MongoCredential.createAwsCredential(user, password.length == 0 ? null : password);
		case OIDC -> MongoOidcCallback.credential(user, options, true);
		};
	}

	private static String authDatabase(ConnectionOptions options, String defaultName) {
		String name = options.getAuthenticationDatabase();
		return name == null || name.isEmpty() ? defaultName : name;
	}
}
