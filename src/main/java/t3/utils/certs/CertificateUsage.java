package t3.utils.certs;

/**
 * What the client certificate of a TLS connection is used for.
 */
public enum CertificateUsage {
	/** It only proves the client to the TLS layer. */
	TLS_ONLY,
	/** It also logs the user in (X.509 authentication). */
	AUTHENTICATION;
}
