/*
 * Works out the Access Manager base URL and builds each service URI by resolving a fixed path
 * against it. resolveUrl first tries a validated URL from the Windows registry and marks it as
 * discovered; otherwise it takes the preference setting. applyBaseUri must then succeed before any
 * get*Uri call, because resolve dereferences baseUri.
 */
package t3.auth.accessmanager;

import java.net.URI;

import org.apache.commons.validator.routines.UrlValidator;
import org.pmw.tinylog.Logger;

import t3.utils.OsUtils;
import t3.utils.windows.WindowsRegistry;

public class AccessManagerEndpoint {

    public static final String CONFIG_KEY = "AccessManagerEndpoint";

    String url = null ;
    /**
     * True only when the URL came from the registry; setUrl and the preference fallback leave it
     * unchanged.
     */
    boolean discovered = false;

    private URI baseUri;
    
    private static AccessManagerEndpoint instance = null;

    private AccessManagerEndpoint() {
    	
    }

    public static AccessManagerEndpoint getInstance() {
        if (instance == null) {
            instance = new AccessManagerEndpoint();
        }
        return instance;
    }

    public boolean hasUrl() {
        return this.url != null;
    }

    public String getUrl() {
        return this.url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public boolean isDiscovered() {
        return this.discovered;
    }

    public void resolveUrl() {
        // findWindowsUrl returns null on other systems, so there the preference value is used.
        this.url = findWindowsUrl(); // only works for windows right now
        if (this.url != null) {
            this.discovered = true;
        } else {
            this.url = getDefaultUrl();
        }
    }
    
    public boolean applyBaseUri() {
        UrlValidator urlValidator = new UrlValidator();
        // A null or invalid URL returns false and keeps the previous baseUri.
        if (this.url == null || !urlValidator.isValid(this.url)) {
            return false;
        } else {
            this.baseUri = URI.create(this.url);
            return true;
        }
    }

    private String getDefaultUrl() {
        return AccessManagerPreferences.getSettings().getEndpointUrl();
    }

    private String findWindowsUrl() {
        if (OsUtils.isWindows()) {
            String urlString = WindowsRegistry.readValue(CONFIG_KEY);
            UrlValidator urlValidator = new UrlValidator();
            // A registry value that fails URL validation is ignored, the same as no value.
            if (urlString != null && urlValidator.isValid(urlString)) {
                Logger.info("Access Manager endpoint found: " + urlString);
                return urlString;
            }
        }
        return null; // not found
    }

    public URI getHealthCheckUri() {
        return resolve("/healthCheck");
    }

    public String getRealmUri() {
        return resolve("/auth/realms/admin_portal").toString();
    }

    public URI getProjectsUri() {
        return resolve("/app/v1/projects/user");
    }

    public URI getSettingsUri() {
        return resolve("/app/v1/settings");
    }
    
    public URI getConnectionUri(String connectionId, String projectId) {
    	// The query string is part of the resolved relative reference; e.g. ids a and b give
    	// /app/v1/connections/a/uri?projectId=b.
    	return resolve(String.format("/app/v1/connections/%s/uri?projectId=%s", connectionId, projectId));
    }

    public URI getAuditEventsUri() {
        return resolve("/app/v1/audit-events");
    }

    private URI resolve(String path) {
        // Each path starts with a slash, so under URI.resolve it replaces any path on the base URL
        // instead of being appended to it.
        return this.baseUri.resolve(path);
    }
}
