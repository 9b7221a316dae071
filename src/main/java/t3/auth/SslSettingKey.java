package t3.auth;

/**
 * The values kept for a connection's TLS override.
 */
enum SslSettingKey {
	FLAG, USE_SSL, CERT_USAGE, ROOT_CA_PATH, CLIENT_CERT_PATH, USE_CLIENT_CERT_PWD, ALLOW_INVALID_HOSTS, SNI_HOST, TLS_VERSION
}
