/*
 * Holds the TLS settings of one connection as mutable fields with plain getters and setters.
 * Nothing here checks a value or ties one field to another, so a new instance starts with TLS off,
 * both flags false, every path, usage and host null, and no TLS version.
 */
package t3.utils.connman.ssl;

import t3.utils.certs.CertificateUsage;
import t3.utils.connman.tls.TlsSettings.TlsVersion;

/**
 * The TLS settings of one connection.
 */
public class SslOptions {

	private boolean useSsl;
	private CertificateUsage certUsage;
	private String rootCaPath;
	private String clientCertPath;
	private boolean useClientCertPassword;
	private boolean allowInvalidHostnames;
	private String sniHost;
	/**
	 * Null until a version is set; TlsVersion.fromProtocol also returns null for an unknown
	 * protocol name, so a value set from it may still be null.
	 */
	private TlsVersion tlsVersion;

	public boolean isUseSsl() {
		return useSsl;
	}

	public void setUseSsl(boolean useSsl) {
		this.useSsl = useSsl;
	}

	public CertificateUsage getCertUsage() {
		return certUsage;
	}

	public void setCertUsage(CertificateUsage certUsage) {
		this.certUsage = certUsage;
	}

	public String getRootCaPath() {
		return rootCaPath;
	}

	public void setRootCaPath(String rootCaPath) {
		this.rootCaPath = rootCaPath;
	}

	public String getClientCertPath() {
		return clientCertPath;
	}

	public void setClientCertPath(String clientCertPath) {
		this.clientCertPath = clientCertPath;
	}

	public boolean isUseClientCertPassword() {
		return useClientCertPassword;
	}

	public void setUseClientCertPassword(boolean useClientCertPassword) {
		this.useClientCertPassword = useClientCertPassword;
	}

	public boolean isAllowInvalidHostnames() {
		return allowInvalidHostnames;
	}

	public void setAllowInvalidHostnames(boolean allowInvalidHostnames) {
		this.allowInvalidHostnames = allowInvalidHostnames;
	}

	public String getSniHost() {
		return sniHost;
	}

	public void setSniHost(String sniHost) {
		this.sniHost = sniHost;
	}

	public TlsVersion getTlsVersion() {
		return tlsVersion;
	}

	public void setTlsVersion(TlsVersion tlsVersion) {
		this.tlsVersion = tlsVersion;
	}
}
