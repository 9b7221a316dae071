package t3.common.oidc;

import t3.common.auth.oidc.server.ServerConfig;

public class LocalServerConfig implements ServerConfig {

	private static LocalServerConfig instance;
	
	private final String baseUrl = "http://localhost:";
	
	private final int port = 27097;

	public static LocalServerConfig getInstance() {
		if(instance == null) {
			instance = new LocalServerConfig();
		}
		return instance;
	}

	@Override
	public int getPort() {
		return port;
	}

	@Override
	public void setPort(int port) {

	}

	@Override
	public String getRedirectPath() {
		return "/redirect";
	}

	@Override
	public String getRedirectUri() {
		// Built from the same base and port as getBaseUrl, plus the redirect path, so all three
		// stay consistent.
		return baseUrl + port + "/redirect";
	}

	/**
	 * The only mutable state. Because the instance is shared, every user sees the same flag.
	 */
	private boolean handled;

	@Override
	public boolean isHandled() {
		return handled;
	}

	@Override
	public void setHandled(boolean handled) {
		this.handled = handled;
	}

	@Override
	public String getSuccessPath() {
		return "/success";
	}

	@Override
	public String getFailurePath() {
		return "/failure";
	}

	@Override
	public String getBaseUrl() {
		return baseUrl + port;
	}

	@Override
	public String getThankYouUrl() {
		return "https://product.example/thank-you";
	}

	@Override
	public String getSuccessPage() {
		return "t3/common/oidc/OIDC_login_success.html";
	}

	@Override
	public String getFailurePage() {
		return "t3/common/oidc/OIDC_login_failed.html";
	}

	/**
	 * A five-minute callback timeout.
	 */
	@Override
	public int getTimeoutMinutes() {
		return 5;
	}

	@Override
	public boolean isTlsRequired() {
		return false;
	}
}
