package t3.common.auth.oidc.result;

/**
 * What kind of failure an OIDC flow or token request met.
 */
public enum AuthErrorType {
	GENERIC,
	DISABLED_USER
}
