/*
 * Holds one saved connection or folder of the connection tree and builds the TLS context the
 * client opens with. Hosts are kept as strings and parsed on each read; passwords are kept as text
 * but handed out wrapped in SecretValue. The transient fields are left out by any serialization
 * that honours the modifier. The TLS setters only change the SslOptions, and commitSslSettings has
 * to run after them before getSslContext reflects the change. The copy constructor and forServer
 * derive options that share the TLS objects with their source.
 */
package t3.utils.connman;

import com.mongodb.WriteConcern;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import t3.model.ResourceNode;
import t3.utils.certs.CertificateUsage;
import t3.utils.connman.hosts.ServerAddress;
import t3.utils.connman.ssl.SslOptions;
import t3.utils.connman.tls.TlsSettings.TlsVersion;
import t3.utils.security.secrets.SecretValue;

/**
 * The saved settings of one MongoDB connection. The TLS settings are not saved with the rest: the per-connection
 * override of {@link t3.auth.SslSettingsManager} keeps them and applies them before the connection opens.
 */
public class ConnectionOptions implements TreeElement {

	/**
	 * A new entry gets a random id; the copy constructor keeps the source's id, so a copy is found
	 * under the same id.
	 */
	private UUID id = UUID.randomUUID();
	private UUID parentId;
	private boolean folder;
	/**
	 * Read by getNode and cleared by prepareForSave.
	 */
	private transient String groupId;
	private String name;
	/**
	 * Kept in the text form ServerAddress.toString gives, and parsed back by getHosts.
	 */
	private List<String> hosts = new ArrayList<>();
	private String replicaSetName;
	private AuthMechanism authMechanism;
	private String userName;
	private String password;
	private String authenticationDatabase;
	private boolean readOnly;
	private String database;
	private String kerberosServiceName = "mongodb";
	private boolean oidcDeviceFlow;
	private boolean oidcBrowserFlow;
	private Toggle oidcOptions = new Toggle();
	private Toggle shellAuthentication = new Toggle();
	private String rcFilePath;
	private boolean loadRcFile;
	private ReadPreferenceMode readPreference;
	private String readPreferenceTags;
	private transient WriteConcern writeConcern;
	private boolean sshTunnelEnabled;
	private String sshHost;
	/**
	 * The SSH tunnel port starts at the standard SSH port.
	 */
	private int sshPort = 22;
	private String sshUser;
	private String sshPassword;
	private String sshKeyFile;
	private String sshKeyPassphrase;
	private transient String clientKeyFile;
	private transient SslOptions ssl = new SslOptions();
	private transient SecretValue clientCertPassword = new SecretValue();
	/**
	 * Built only by commitSslSettings; null while TLS is off.
	 */
	private transient SSLContext sslContext;

	public ConnectionOptions() {
	}

	/**
	 * A copy that shares nothing mutable but the TLS settings.
	 */
	public ConnectionOptions(ConnectionOptions other) {
		id = other.id;
		parentId = other.parentId;
		folder = other.folder;
		groupId = other.groupId;
		name = other.name;
		// A fresh list, so changing the copy's hosts leaves the source's unchanged.
		hosts = new ArrayList<>(other.hosts);
		replicaSetName = other.replicaSetName;
		authMechanism = other.authMechanism;
		userName = other.userName;
		password = other.password;
		authenticationDatabase = other.authenticationDatabase;
		readOnly = other.readOnly;
		database = other.database;
		kerberosServiceName = other.kerberosServiceName;
		oidcDeviceFlow = other.oidcDeviceFlow;
		oidcBrowserFlow = other.oidcBrowserFlow;
		// The copy keeps its own Toggle objects and takes over only their state, so enabling one
		// on the copy does not touch the source.
		oidcOptions.setEnabled(other.oidcOptions.isEnabled());
		shellAuthentication.setEnabled(other.shellAuthentication.isEnabled());
		rcFilePath = other.rcFilePath;
		loadRcFile = other.loadRcFile;
		readPreference = other.readPreference;
		readPreferenceTags = other.readPreferenceTags;
		writeConcern = other.writeConcern;
		sshTunnelEnabled = other.sshTunnelEnabled;
		sshHost = other.sshHost;
		sshPort = other.sshPort;
		sshUser = other.sshUser;
		sshPassword = other.sshPassword;
		sshKeyFile = other.sshKeyFile;
		sshKeyPassphrase = other.sshKeyPassphrase;
		clientKeyFile = other.clientKeyFile;
		// Shared with the source, so a TLS setter called on either changes the SslOptions of both.
		ssl = other.ssl;
		clientCertPassword = other.clientCertPassword;
		sslContext = other.sslContext;
	}

	/**
	 * The options for one server of this connection, alone and outside any replica set.
	 */
	public ConnectionOptions forServer(ServerAddress address) {
		ConnectionOptions copy = new ConnectionOptions(this);
		// Example: name "Prod" and an address printing as "db1:27017" give hosts ["db1:27017"] and
		// the name "Prod (db1:27017)".
		copy.hosts = new ArrayList<>(List.of(address.toString()));
		copy.replicaSetName = null;
		copy.name = name + " (" + address + ")";
		return copy;
	}

	public UUID getId() {
		return id;
	}

	public void setId(UUID id) {
		this.id = id;
	}

	/**
	 * getUuid and getId, like setUuid and setId, read and write the same id field.
	 */
	@Override
	public UUID getUuid() {
		return id;
	}

	@Override
	public void setUuid(UUID uuid) {
		id = uuid;
	}

	@Override
	public UUID getParentUuid() {
		return parentId;
	}

	@Override
	public void setParentUuid(UUID parentUuid) {
		parentId = parentUuid;
	}

	@Override
	public boolean isFolder() {
		return folder;
	}

	@Override
	public void setFolder(boolean folder) {
		this.folder = folder;
	}

	/**
	 * The team group that stores this entry: its id in hex, or null.
	 */
	public void setGroupId(String groupId) {
		this.groupId = groupId;
	}

	@Override
	public ResourceNode getNode() {
		// A new node on each call, tagged with the current team group id, which is null once
		// prepareForSave has run.
		return new ResourceNode(this, groupId);
	}

	@Override
	public void prepareForSave() {
		// Only the tie to the team group is dropped; id and parent id stay.
		groupId = null;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public void setName(String name) {
		this.name = name;
	}

	public List<ServerAddress> getHosts() {
		// Parses every stored string on each call and returns an unmodifiable list, so adding to
		// it throws; setHosts is the way to change hosts.
		return hosts.stream().map(ServerAddress::parse).toList();
	}

	public void setHosts(List<ServerAddress> hosts) {
		// Keeps a modifiable list of the addresses' text; a null list throws NullPointerException.
		this.hosts = new ArrayList<>(hosts.stream().map(ServerAddress::toString).toList());
	}

	public String getReplicaSetName() {
		return replicaSetName;
	}

	public void setReplicaSetName(String replicaSetName) {
		this.replicaSetName = replicaSetName;
	}

	/**
	 * Null when the connection does not authenticate.
	 */
	public AuthMechanism getAuthMechanism() {
		return authMechanism;
	}

	public void setAuthMechanism(AuthMechanism authMechanism) {
		this.authMechanism = authMechanism;
	}

	public boolean isAuthenticationRequired() {
		// Every mechanism, OIDC and X.509 included, counts as requiring authentication; only null
		// does not.
		return authMechanism != null;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public SecretValue getPassword() {
		// Each call wraps the stored text in a new SecretValue; the text itself stays in this
		// field.
		return new SecretValue(password);
	}

	public void setPassword(SecretValue password) {
		// Keeps the revealed text, so a null argument throws NullPointerException; the SSH secret
		// setters below behave the same.
		this.password = password.reveal();
	}

	public String getAuthenticationDatabase() {
		return authenticationDatabase;
	}

	public void setAuthenticationDatabase(String authenticationDatabase) {
		this.authenticationDatabase = authenticationDatabase;
	}

	@Override
	public boolean isReadOnly() {
		return readOnly;
	}

	public void setReadOnly(boolean readOnly) {
		this.readOnly = readOnly;
	}

	// region Shell
	/** A switch of the shell's settings, e.g. the login inside mongosh. */
	public static class Toggle {
		private boolean enabled;

		public boolean isEnabled() {
			return enabled;
		}

		public void setEnabled(boolean enabled) {
			this.enabled = enabled;
		}
	}

	/**
	 * A null or empty password counts as none.
	 */
	public boolean hasPassword() { return password != null && !password.isEmpty(); }
	/** The database the connection opens on, or null. */
	public String getDatabase() { return database; }
	public void setDatabase(String database) { this.database = database; }
	public String getKerberosServiceName() { return kerberosServiceName; }
	public void setKerberosServiceName(String kerberosServiceName) { this.kerberosServiceName = kerberosServiceName; }
	public boolean isOidcDeviceFlow() { return oidcDeviceFlow; }
	public void setOidcDeviceFlow(boolean oidcDeviceFlow) { this.oidcDeviceFlow = oidcDeviceFlow; }
	public boolean isOidcBrowserFlow() { return oidcBrowserFlow; }
	public void setOidcBrowserFlow(boolean oidcBrowserFlow) { this.oidcBrowserFlow = oidcBrowserFlow; }
	public Toggle getOidcOptions() { return oidcOptions; }
	public Toggle getShellAuthentication() { return shellAuthentication; }
	public String getRcFilePath() { return rcFilePath; }
	public void setRcFilePath(String rcFilePath) { this.rcFilePath = rcFilePath; }
	public boolean isLoadRcFile() { return loadRcFile; }
	public void setLoadRcFile(boolean loadRcFile) { this.loadRcFile = loadRcFile; }
	/** The shell settings are the program's, not the connection's own. */
	public boolean usesGlobalShellSettings() { return true; }
	public ReadPreferenceMode getReadPreference() { return readPreference; }
	public void setReadPreference(ReadPreferenceMode readPreference) { this.readPreference = readPreference; }
	/** The tag sets as JavaScript, e.g. <code>[{dc: "east"}]</code>. */
	public String getReadPreferenceTags() { return readPreferenceTags; }
	public void setReadPreferenceTags(String readPreferenceTags) { this.readPreferenceTags = readPreferenceTags; }
	public WriteConcern getWriteConcern() { return writeConcern; }
	public void setWriteConcern(WriteConcern writeConcern) { this.writeConcern = writeConcern; }
	public boolean isSshTunnelEnabled() { return sshTunnelEnabled; }
	public void setSshTunnelEnabled(boolean sshTunnelEnabled) { this.sshTunnelEnabled = sshTunnelEnabled; }
	public String getSshHost() { return sshHost; }
	public void setSshHost(String sshHost) { this.sshHost = sshHost; }
	public int getSshPort() { return sshPort; }
	public void setSshPort(int sshPort) { this.sshPort = sshPort; }
	public String getSshUser() { return sshUser; }
	public void setSshUser(String sshUser) { this.sshUser = sshUser; }
	public SecretValue getSshPassword() { return new SecretValue(sshPassword); }
	public void setSshPassword(SecretValue sshPassword) { this.sshPassword = sshPassword.reveal(); }
	public String getSshKeyFile() { return sshKeyFile; }
	public void setSshKeyFile(String sshKeyFile) { this.sshKeyFile = sshKeyFile; }
	public SecretValue getSshKeyPassphrase() { return new SecretValue(sshKeyPassphrase); }
	public void setSshKeyPassphrase(SecretValue sshKeyPassphrase) { this.sshKeyPassphrase = sshKeyPassphrase.reveal(); }
	/** The client certificate (PKCS#12) of the TLS settings. */
	public String getClientCertificate() { return ssl.getClientCertPath(); }
	/**
	 * Reads the TLS options instead of a field of its own, so it follows setUseClientCertPassword.
	 */
	public boolean isClientKeyEncrypted() { return ssl.isUseClientCertPassword(); }
	/**
	 * Returns the held object itself, which copies made by the copy constructor share.
	 */
	public SecretValue getClientKeyPassphrase() { return clientCertPassword; }
	public void setClientKeyPassphrase(char[] passphrase, boolean stored) {
		// A null array gives a SecretValue holding null; the stored flag goes on to
		// setClientCertPassword unchanged.
		setClientCertPassword(new SecretValue(passphrase == null ? null : new String(passphrase)), stored);
	}
	/** The PEM file with the client key and certificate that the shell is given, or null. */
	public String getClientKeyFile() { return clientKeyFile; }
	public void setClientKeyFile(String clientKeyFile) { this.clientKeyFile = clientKeyFile; }
	// endregion

	// region TLS
	public SslOptions getSslOptions() {
		return ssl;
	}

	public void setUseSsl(boolean useSsl) {
		ssl.setUseSsl(useSsl);
	}

	public void setCertUsage(CertificateUsage usage) {
		ssl.setCertUsage(usage);
	}

	public void setRootCaPath(String path) {
		ssl.setRootCaPath(path);
	}

	public void setClientCertPath(String path) {
		ssl.setClientCertPath(path);
	}

	public void setUseClientCertPassword(boolean use) {
		ssl.setUseClientCertPassword(use);
	}

	public void setAllowInvalidHostnames(boolean allow) {
		ssl.setAllowInvalidHostnames(allow);
	}

	public void setSniHost(String host) {
		ssl.setSniHost(host);
	}

	public void setTlsProtocol(String protocol) {
		// The protocol name becomes a TlsVersion through TlsVersion.fromProtocol; nothing is
		// rebuilt until commitSslSettings.
		ssl.setTlsVersion(TlsVersion.fromProtocol(protocol));
	}

	/**
	 * @param stored whether the password comes from the credential store
	 */
	public void setClientCertPassword(SecretValue password, boolean stored) {
		// Replaces the password object; copies made earlier keep the old one.
		this.clientCertPassword = password;
	}

	/**
	 * Builds the TLS context from the settings set so far: the root CA file (PEM or DER certificates) as the trust
	 * store, the client certificate file (PKCS#12) as the key store.
	 */
	public void commitSslSettings() {
		// With TLS off the previous context is dropped, so getSslContext then returns null.
		if (!ssl.isUseSsl()) {
			sslContext = null;
			return;
		}
		try {
			// Stays null when no root CA file is set.
			TrustManager[] trust = null;
			if (isSet(ssl.getRootCaPath())) {
				KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
				// Loading with null creates an empty store, which has to happen before
				// certificates can be added.
				trustStore.load(null, null);
				try (InputStream in = Files.newInputStream(Path.of(ssl.getRootCaPath()))) {
					int i = 0;
					for (Certificate cert : CertificateFactory.getInstance("X.509").generateCertificates(in)) {
						// Each certificate in the file gets its own alias, ca0, ca1 and so on, so
						// a bundle of several CAs is trusted as a whole.
						trustStore.setCertificateEntry("ca" + i++, cert);
					}
				}
				TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
				tmf.init(trustStore);
				trust = tmf.getTrustManagers();
			}
			KeyManager[] keys = null;
			if (isSet(ssl.getClientCertPath())) {
				// Without the password flag the file is opened with an empty password, and the
				// same array unlocks the keys.
				char[] pwd = ssl.isUseClientCertPassword() ? clientCertPassword.reveal().toCharArray() : new char[0];
				KeyStore keyStore = KeyStore.getInstance("PKCS12");
				try (InputStream in = Files.newInputStream(Path.of(ssl.getClientCertPath()))) {
					keyStore.load(in, pwd);
				}
				KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
				kmf.init(keyStore, pwd);
				keys = kmf.getKeyManagers();
			}
			// A set TLS version fixes the protocol; otherwise the generic "TLS" context is used.
			SSLContext context = SSLContext.getInstance(ssl.getTlsVersion() != null ? ssl.getTlsVersion().getProtocol() : "TLS");
			// Null manager arrays fall back to the platform's default managers, and a null random
			// source to the default SecureRandom.
			context.init(keys, trust, null);
			// Assigned only once init succeeds, so on failure the earlier context stays in place.
			sslContext = context;
		} catch (Exception e) {
			// Any failure, such as a missing file, a wrong password or a bad certificate, surfaces
			// as IllegalArgumentException with the cause attached.
			throw new IllegalArgumentException("Invalid TLS settings: " + e.getMessage(), e);
		}
	}

	/**
	 * The context {@link #commitSslSettings()} built, or null without TLS.
	 */
	public SSLContext getSslContext() {
		return sslContext;
	}
	// endregion

	private static boolean isSet(String value) {
		// Treats null and empty paths alike as not set.
		return value != null && !value.isEmpty();
	}

	@Override
	public String toString() {
		// Returns null for an entry with no name.
		return name;
	}
}
