/*
 * Makes the Access Manager HTTP calls: a health check, the user's projects, the settings, and a
 * per-connection URI. Each call builds its URI from AccessManagerEndpoint and sends it through a
 * Connector. Results come back as Success or Failure, and any exception is logged and wrapped in
 * an ExceptionHolder. The methods differ on a non-2xx reply: checkHealth reports Success(false),
 * getSettings gives a Failure built from the response body, and getProjects and getConnectionUri
 * return null.
 */
package t3.auth.accessmanager;

import com.google.gson.JsonObject;

import java.net.URI;

import org.pmw.tinylog.Logger;

import t3.auth.model.json.AccessManagerSettings;
import t3.auth.model.json.ProjectParser;
import t3.common.auth.http.Connector;
import t3.common.auth.http.HttpResponse;
import t3.common.auth.net.HttpClientFactory;
import t3.common.oidc.Failure;
import t3.common.oidc.Result;
import t3.common.oidc.Success;
import t3.utils.JsonUtils;

public class AccessManagerClient {

    private final HttpClientFactory httpClientFactory;
    private final AccessManagerEndpoint endpoints;

    public AccessManagerClient(HttpClientFactory httpClientFactory, AccessManagerEndpoint endpoints) {
        this.httpClientFactory = httpClientFactory;
        this.endpoints = endpoints;
    }

    public Result checkHealth() {
        try {
            URI uri = endpoints.getHealthCheckUri();
            HttpResponse response = createClient()
                    .uri(uri)
                    .execute();
            // The Success value is a boolean that is true only for a 2xx status.
            return new Success(isSuccess(response));
        } catch (Exception e) {
            Logger.error(e);
            return new Failure(new ExceptionHolder(e));
        }
    }

    public Result getProjects(String idToken) {
        try {
            URI uri = endpoints.getProjectsUri();
            HttpResponse response = createClient()
                    .uri(uri)
                    .bearerToken(idToken)
                    .execute();
            if (!isSuccess(response)) {
                return null;
            }
            return new Success(ProjectParser.parseProjects(response.getBody()));
        } catch (Exception e) {
            Logger.error(e);
            return new Failure(new ExceptionHolder(e));
        }
    }

    public Result getSettings(String idToken) {
        try {
        	URI uri = endpoints.getSettingsUri();
            HttpResponse response = createClient()
                    .uri(uri)
                    .bearerToken(idToken).execute();
            if (!isSuccess(response)) {
                // Thrown so the catch below logs and wraps it like any other error.
                throw new RuntimeException(response.getBody());
            }
            return new Success(JsonUtils.fromJson(response.getBody(), AccessManagerSettings.class));
        } catch (Exception e) {
            Logger.error(e);
            return new Failure(new ExceptionHolder(e));
        }
    }

    public Result getConnectionUri(String idToken, String connectionId, String projectId) {
    	try {
            URI uri = endpoints.getConnectionUri(connectionId, projectId);
            HttpResponse response = createClient()
                    .uri(uri)
                    .bearerToken(idToken).execute();
            if (!isSuccess(response)) {
                return null;
            }
            JsonObject body = response.getJsonBody();
            // A 2xx reply without a connectionUri field yields null, the same as a failed status.
            if (!body.has("connectionUri")) {
                return null;
            }
            String connectionUri = body.get("connectionUri").getAsString();
            return new Success(connectionUri);
        } catch (Exception e) {
            Logger.error(e);
            return new Failure(new ExceptionHolder(e));
        }
    }

    /**
     * Each request builds its own Connector from the shared HttpClientFactory.
     */
    private Connector createClient() {
        return Connector.create(httpClientFactory);
    }

    private boolean isSuccess(HttpResponse response) {
        int statusCode = response.getStatusCode();
        // Only statuses 200 to 299 count as success; e.g. 204 passes and 304 does not.
        return statusCode >= 200 && statusCode < 300;
    }
}
