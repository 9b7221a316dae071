package t3.common.auth.oidc.server;

/**
 * The configuration of the local OIDC redirect listener.
 */
public interface ServerConfig {

	int getPort();

	void setPort(int port);

	String getRedirectPath();

	String getRedirectUri();

	boolean isHandled();

	void setHandled(boolean handled);

	String getSuccessPath();

	String getFailurePath();

	String getBaseUrl();

	String getThankYouUrl();

	String getSuccessPage();

	String getFailurePage();

	int getTimeoutMinutes();

	boolean isTlsRequired();
}
