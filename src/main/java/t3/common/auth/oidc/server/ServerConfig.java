package t3.common.auth.oidc.server;

/**
 * Where and how the local callback server listens for the identity provider's redirect.
 */
public interface ServerConfig {

	int getPort();

	void setPort(int port);

	String getRedirectPath();

	String getRedirectUri();

	String getSuccessPath();

	String getFailurePath();

	String getThankYouUrl();

	boolean isHandled();

	void setHandled(boolean handled);

	String getBaseUrl();

	String getSuccessPage();

	String getFailurePage();

	int getTimeoutMinutes();

	default boolean isTlsRequired() {
		return false;
	}

	default boolean shouldOpenBrowser() {
		return true;
	}
}
