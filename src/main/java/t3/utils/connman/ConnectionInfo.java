/*
 * Wraps one open MongoDB connection: the saved ConnectionOptions, the driver's MongoClient that
 * hands out databases, and per-database state. DatabaseSettings writes comment, label, favourite
 * and colour to the shared settings store under keys scoped by the connection id, and
 * ColorSettings encodes colours through it. StatsCache runs dbStats on a pool shared by all
 * connections and keeps one future per database until it is invalidated.
 */
package t3.utils.connman;

import java.util.List;

import t3.utils.auth.credential.Credential;
import t3.utils.auth.credential.UsernameCredential;
import t3.utils.connman.hosts.ServerAddress;

import java.util.Date;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import org.bson.Document;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.RGB;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;
import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoDatabase;

import t3.utils.connman.monitor.ServerMonitor;
import t3.utils.document.DocumentNode;
import t3.utils.document.FetchedDocumentNode;
import t3.utils.settings.ShortcutChangeNotifier;

/**
 * One open MongoDB connection: its options, its client, and the settings the user keeps for its databases.
 */
public class ConnectionInfo {

	/**
	 * One cached pool for every ConnectionInfo; its threads are daemons, so pending dbStats
	 * fetches do not keep the JVM running on exit.
	 */
	private static final ListeningExecutorService EXECUTOR = MoreExecutors.listeningDecorator(Executors.newCachedThreadPool(r -> {
		Thread thread = new Thread(r, "connection-worker");
		thread.setDaemon(true);
		return thread;
	}));

	private final ConnectionOptions options;
	private final MongoClient client;
	private final DatabaseSettings databaseSettings;
	private final ColorSettings colorSettings = new ColorSettings();
	private final StatsCache statsCache = new StatsCache();
	private final ServerMonitor serverMonitor = new ServerMonitor();

	public ConnectionInfo(ConnectionOptions options, MongoClient client) {
		this.options = options;
		this.client = client;
		// Scopes the keys by connection id: the label of database sales is kept under this prefix
		// followed by "sales.label", so two connections with a database of the same name keep
		// separate settings.
		databaseSettings = new DatabaseSettings("connection." + options.getId() + ".");
	}

	public ConnectionOptions getOptions() {
		return options;
	}

	public UUID getConnectionId() {
		return options.getId();
	}

	public String getName() {
		return options.getName();
	}

	/**
	 * A text that tells this connection apart from the others.
	 */
	public String getIdentifier() {
		return options.getId().toString();
	}

	public List<ServerAddress> getServers() {
		return options.getHosts();
	}

	/** The user of a mechanism that names one, else null. */
	public Credential getCredential() {
		AuthMechanism mechanism = options.getAuthMechanism();
		// Only OIDC, X.509 and no mechanism give null; SHA256, for example, gives a credential
		// with the saved user name.
		return mechanism == null || mechanism == AuthMechanism.OIDC || mechanism == AuthMechanism.X509 ? null
				: new UsernameCredential(options.getUserName());
	}

	public MongoClient getClient() {
		return client;
	}

	public MongoDatabase getDatabase(String name) {
		return client.getDatabase(name);
	}

	public DatabaseSettings getDatabaseSettings() {
		return databaseSettings;
	}

	public ColorSettings getColorSettings() {
		return colorSettings;
	}

	public StatsCache getStatsCache() {
		return statsCache;
	}

	public ServerMonitor getServerMonitor() {
		return serverMonitor;
	}

	public void close() {
		client.close();
	}

	/**
	 * Comment, label and favourite of each database, kept in the settings store.
	 */
	public static class DatabaseSettings {
		/**
		 * The keys remove clears; a key newly stored through put has to be listed here, or remove
		 * leaves it behind.
		 */
		private static final String[] KEYS = { "comment", "label", "favorite", "color" };
		private final String prefix;

		DatabaseSettings(String prefix) {
			this.prefix = prefix;
		}

		String get(String db, String key) {
			return ShortcutChangeNotifier.getInstance().get(prefix + db + "." + key, null);
		}

		void put(String db, String key, String value) {
			ShortcutChangeNotifier settings = ShortcutChangeNotifier.getInstance();
			// An empty text is passed on as null, like a null value, and every change is saved at
			// once.
			settings.put(prefix + db + "." + key, value == null || value.isEmpty() ? null : value);
			settings.save();
		}

		public String getComment(String db) {
			return get(db, "comment");
		}

		public void setComment(String value, String db) {
			put(db, "comment", value);
		}

		public String getLabel(String db) {
			return get(db, "label");
		}

		public void setLabel(String value, String db) {
			put(db, "label", value);
		}

		public Boolean getFavorite(String db) {
			String value = get(db, "favorite");
			// Any text but "true" (in any case) reads as false, per Boolean.valueOf; no entry
			// gives null.
			return value == null ? null : Boolean.valueOf(value);
		}

		public void setFavorite(Boolean value, String db) {
			put(db, "favorite", value == null ? null : value.toString());
		}

		/**
		 * Drops everything kept for the database.
		 */
		public void remove(String db) {
			for (String key : KEYS) {
				ShortcutChangeNotifier.getInstance().put(prefix + db + "." + key, null);
			}
			ShortcutChangeNotifier.getInstance().save();
		}
	}

	/**
	 * The colour of each database, kept in the settings store as "r,g,b".
	 */
	public class ColorSettings {
		public void setColor(Color color, String db) {
			// A colour is stored as its red, green and blue parts, e.g. "255,128,0".
			databaseSettings.put(db, "color", color == null ? null : color.getRed() + "," + color.getGreen() + "," + color.getBlue());
		}

		public Color getColor(String db) {
			String value = databaseSettings.get(db, "color");
			if (value == null) {
				return null;
			}
			String[] rgb = value.split(",");
			// Each call makes a new SWT Color from the stored text; a value with fewer than three
			// parts or with non-numbers throws.
			return new Color(new RGB(Integer.parseInt(rgb[0]), Integer.parseInt(rgb[1]), Integer.parseInt(rgb[2])));
		}
	}

	/**
	 * The dbStats of each database, fetched once in the background and kept until invalidated.
	 */
	public class StatsCache {
		/**
		 * Holds futures rather than results, so concurrent requests for one database share a
		 * single dbStats run.
		 */
		private final Map<String, ListenableFuture<DocumentNode>> stats = new ConcurrentHashMap<>();

		public void invalidate(String db) {
			stats.remove(db);
		}

		public ListenableFuture<DocumentNode> fetch(String db) {
			// computeIfAbsent stores the future at once; a failed fetch stays cached as a failed
			// future until invalidate. The date is taken after runCommand returns.
			return stats.computeIfAbsent(db, name -> EXECUTOR.submit(
					() -> new FetchedDocumentNode(client.getDatabase(name).runCommand(new Document("dbStats", 1)), new Date())));
		}
	}
}
