/*
 * Supplies the local callback-server settings for the browser login. These are a base URL built
 * from a fixed prefix and the port, the redirect, success and failure paths, bundled result pages,
 * a five-minute timeout and a handled flag. One shared instance holds the port and the handled
 * flag as mutable state for every login.
 */
package t3.auth.accessmanager;

import t3.common.auth.oidc.server.ServerConfig;

/**
 * A port of -1 means unset. getPort, getRedirectUri and getBaseUrl throw until setPort has run.
 */
public class LocalServerConfig implements ServerConfig {

    private static LocalServerConfig instance;
    private final String baseUrlPrefix = "http://127.0.0.1:";
    private int port = -1;
    private boolean handled = false;

    public static LocalServerConfig getInstance() {
        if (instance == null) {
            instance = new LocalServerConfig();
        }
        return instance;
    }

    @Override
    public void setPort(int port) {
        this.port = port;
    }

    @Override
    public int getPort() {
        // Only -1 is checked, so a port of 0 or any other value passes through.
        if (this.port == -1) {
            throw new RuntimeException("LocalListeningPort is not set");
        }
        return this.port;
    }

    @Override
    public String getRedirectPath() {
        return "/redirect";
    }

    @Override
    public String getRedirectUri() {
        if (this.port == -1) {
            throw new RuntimeException("LocalListeningPort is not set");
        }
        // Joins the prefix, the port and the same path getRedirectPath returns; e.g. port 8123
        // ends the URI in :8123/redirect.
        return this.baseUrlPrefix + this.port + "/redirect";
    }

    @Override
    public boolean isHandled() {
        return this.handled;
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
        if (this.port == -1) {
            throw new RuntimeException("LocalListeningPort is not set");
        }
        return this.baseUrlPrefix + this.port;
    }

    @Override
    public String getThankYouUrl() {
        return "https://vendor.example/thank-you";
    }

    @Override
    public String getSuccessPage() {
        return "t3/common/oidc/OIDC_login_success.html";
    }

    @Override
    public String getFailurePage() {
        return "t3/common/oidc/OIDC_login_failed.html";
    }

    @Override
    public int getTimeoutMinutes() {
        return 5;
    }

    @Override
    public boolean shouldOpenBrowser() {
        return true;
    }
}
