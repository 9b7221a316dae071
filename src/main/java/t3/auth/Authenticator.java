package t3.auth;

/**
 * Keeps a login's tokens fresh.
 */
public interface Authenticator {

	void handleTokenExpiry(int connectionId);

	void refreshToken();

	void startTokenRefresh();

	void stopTokenRefresh();
}
