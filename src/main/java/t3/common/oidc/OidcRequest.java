package t3.common.oidc;

import java.time.Duration;
import java.util.List;

/**
 * Per-request inputs for the OIDC flow. getRequestScopes returns a raw List, so element types are
 * not checked at compile time.
 */
public interface OidcRequest {
	String getIssuer();
	String getClientId();
	String getUserName();
	Duration getTimeout();
	int getVersion();
	List getRequestScopes();
	String getRefreshToken();
	boolean isRefreshed();
	boolean isAllowRetry();
	boolean isNonceRequired();

	String getConnectionId();

	void setIdToken(String idToken);
	default void setAccessToken(String accessToken) {
	}

	default void setRefreshToken(String refreshToken) {
	}

	String getIdToken();
}
