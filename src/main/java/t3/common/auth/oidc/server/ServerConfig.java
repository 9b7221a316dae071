package t3.common.auth.oidc.server;

/**
 * Where and how the local callback server listens for the identity provider's redirect. The two
 * configurations name some members differently; each pair is one member, and a configuration
 * implements one name of each pair.
 */
public interface ServerConfig {

	int getPort();

	void setPort(int port);

	String getRedirectPath();

	String getRedirectUri();

	String getSuccessPath();

	String getFailurePath();

	String getThankYouUrl();

	default boolean isHandled() {
		return isReady();
	}

	default boolean isReady() {
		return isHandled();
	}

	default void setHandled(boolean handled) {
		setReady(handled);
	}

	default void setReady(boolean ready) {
		setHandled(ready);
	}

	default String getBaseUrl() {
		return getBaseUri();
	}

	default String getBaseUri() {
		return getBaseUrl();
	}

	default String getSuccessPage() {
		return getSuccessPageResource();
	}

	default String getSuccessPageResource() {
		return getSuccessPage();
	}

	default String getFailurePage() {
		return getFailurePageResource();
	}

	default String getFailurePageResource() {
		return getFailurePage();
	}

	default int getTimeoutMinutes() {
		return getLoginTimeout();
	}

	default int getLoginTimeout() {
		return getTimeoutMinutes();
	}

	default boolean isTlsRequired() {
		return false;
	}

	default boolean shouldOpenBrowser() {
		return true;
	}
}
