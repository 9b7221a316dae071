package t3.utils.connman;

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

	private UUID id = UUID.randomUUID();
	private UUID parentId;
	private String name;
	private List<String> hosts = new ArrayList<>();
	private String replicaSetName;
	private AuthMechanism authMechanism;
	private String userName;
	private String password;
	private String authenticationDatabase;
	private boolean readOnly;
	private transient SslOptions ssl = new SslOptions();
	private transient SecretValue clientCertPassword = new SecretValue();
	private transient SSLContext sslContext;

	public ConnectionOptions() {
	}

	/**
	 * A copy that shares nothing mutable but the TLS settings.
	 */
	public ConnectionOptions(ConnectionOptions other) {
		id = other.id;
		parentId = other.parentId;
		name = other.name;
		hosts = new ArrayList<>(other.hosts);
		replicaSetName = other.replicaSetName;
		authMechanism = other.authMechanism;
		userName = other.userName;
		password = other.password;
		authenticationDatabase = other.authenticationDatabase;
		readOnly = other.readOnly;
		ssl = other.ssl;
		clientCertPassword = other.clientCertPassword;
		sslContext = other.sslContext;
	}

	/**
	 * The options for one server of this connection, alone and outside any replica set.
	 */
	public ConnectionOptions forServer(ServerAddress address) {
		ConnectionOptions copy = new ConnectionOptions(this);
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

	@Override
	public UUID getUuid() {
		return id;
	}

	public void setParentId(UUID parentId) {
		this.parentId = parentId;
	}

	@Override
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public List<ServerAddress> getHosts() {
		return hosts.stream().map(ServerAddress::parse).toList();
	}

	public void setHosts(List<ServerAddress> hosts) {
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
		return authMechanism != null;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public SecretValue getPassword() {
		return new SecretValue(password);
	}

	public void setPassword(SecretValue password) {
		this.password = password.reveal();
	}

	public String getAuthenticationDatabase() {
		return authenticationDatabase;
	}

	public void setAuthenticationDatabase(String authenticationDatabase) {
		this.authenticationDatabase = authenticationDatabase;
	}

	public boolean isReadOnly() {
		return readOnly;
	}

	public void setReadOnly(boolean readOnly) {
		this.readOnly = readOnly;
	}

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
		ssl.setTlsVersion(TlsVersion.fromProtocol(protocol));
	}

	/**
	 * @param stored whether the password comes from the credential store
	 */
	public void setClientCertPassword(SecretValue password, boolean stored) {
		this.clientCertPassword = password;
	}

	/**
	 * Builds the TLS context from the settings set so far: the root CA file (PEM or DER certificates) as the trust
	 * store, the client certificate file (PKCS#12) as the key store.
	 */
	public void commitSslSettings() {
		if (!ssl.isUseSsl()) {
			sslContext = null;
			return;
		}
		try {
			TrustManager[] trust = null;
			if (isSet(ssl.getRootCaPath())) {
				KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
				trustStore.load(null, null);
				try (InputStream in = Files.newInputStream(Path.of(ssl.getRootCaPath()))) {
					int i = 0;
					for (Certificate cert : CertificateFactory.getInstance("X.509").generateCertificates(in)) {
						trustStore.setCertificateEntry("ca" + i++, cert);
					}
				}
				TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
				tmf.init(trustStore);
				trust = tmf.getTrustManagers();
			}
			KeyManager[] keys = null;
			if (isSet(ssl.getClientCertPath())) {
				char[] pwd = ssl.isUseClientCertPassword() ? clientCertPassword.reveal().toCharArray() : new char[0];
				KeyStore keyStore = KeyStore.getInstance("PKCS12");
				try (InputStream in = Files.newInputStream(Path.of(ssl.getClientCertPath()))) {
					keyStore.load(in, pwd);
				}
				KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
				kmf.init(keyStore, pwd);
				keys = kmf.getKeyManagers();
			}
			SSLContext context = SSLContext.getInstance(ssl.getTlsVersion() != null ? ssl.getTlsVersion().getProtocol() : "TLS");
			context.init(keys, trust, null);
			sslContext = context;
		} catch (Exception e) {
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
		return value != null && !value.isEmpty();
	}

	@Override
	public String toString() {
		return name;
	}
}
