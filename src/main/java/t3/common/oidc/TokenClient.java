/*
 * Sends the identity provider's HTTP requests and returns results instead of throwing where it
 * can. loadMetadata reads a discovery document, requestTokens and refresh build form bodies that
 * post sends to the token endpoint, and endSession sends a GET to the end-session endpoint. Each
 * request gets its HTTP client through the factory given at construction. Provider refusals come
 * back as error values, while I/O errors and interruption in the token calls reach the caller.
 */
package t3.common.oidc;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Collectors;

import org.pmw.tinylog.Logger;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import t3.common.auth.http.Connector;
import t3.common.auth.http.HttpReply;
import t3.common.auth.net.HttpClientFactory;
import t3.common.auth.oidc.model.ProviderMetadata;
import t3.common.auth.oidc.result.AuthError;
import t3.common.auth.oidc.result.AuthErrorType;
import t3.common.auth.oidc.result.AuthResult;

/**
 * Talks to the identity provider: its discovery document, the token endpoint (code exchange and
 * refresh) and the end-session endpoint.
 */
public class TokenClient {

	private final HttpClientFactory clientFactory;

	public TokenClient(HttpClientFactory clientFactory) {
		this.clientFactory = clientFactory;
	}

	public ProviderMetadata loadMetadata(String discoveryUrl) {
		try {
			HttpReply reply = Connector.create(clientFactory).get(URI.create(discoveryUrl));
			// Any status other than 200 becomes an error metadata value rather than an exception.
			if (reply.getStatusCode() != 200) {
				return ProviderMetadata.error("Discovery at " + discoveryUrl + " answered " + reply.getStatusCode());
			}
			return new ProviderMetadata(reply.getJsonBody());
		} catch (Exception e) {
			Logger.error(e);
			return ProviderMetadata.error("Discovery at " + discoveryUrl + " failed: " + e);
		}
	}

	/**
	 * Exchanges the authorization code, with its PKCE verifier, for tokens.
	 */
	public AuthResult requestTokens(TokenRequest request) throws IOException, InterruptedException {
		// The LinkedHashMap keeps the parameters in insertion order in the body; a null value,
		// such as a missing scope, goes out as an empty parameter through encode.
		Map<String, String> form = new LinkedHashMap<>();
		form.put("grant_type", "authorization_code");
		form.put("code", request.getCode());
		form.put("redirect_uri", request.getRedirectUri());
		form.put("client_id", request.getClientId());
		form.put("code_verifier", request.getCodeVerifier());
		form.put("scope", request.getScope());
		return post(request.getTokenEndpoint(), form);
	}

	public AuthResult refresh(String tokenEndpoint, String clientId, String refreshToken) throws IOException, InterruptedException {
		Map<String, String> form = new LinkedHashMap<>();
		form.put("grant_type", "refresh_token");
		form.put("refresh_token", refreshToken);
		form.put("client_id", clientId);
		return post(tokenEndpoint, form);
	}

	/**
	 * Ends the provider's session of the ID token's user; true when the provider confirms it.
	 */
	public boolean endSession(String endSessionEndpoint, String clientId, String idToken) throws IOException {
		// Both values are URL-encoded, so a null token or client id gives an empty parameter.
		URI uri = URI.create(endSessionEndpoint + "?id_token_hint=" + encode(idToken) + "&client_id=" + encode(clientId));
		int status = Connector.create(clientFactory).get(uri).getStatusCode();
		// Any 2xx status counts as confirmed: 204 gives true, 302 gives false.
		return status >= 200 && status < 300;
	}

	private AuthResult post(String endpoint, Map<String, String> form) throws IOException, InterruptedException {
		String body = form.entrySet().stream()
				.map(e -> encode(e.getKey()) + "=" + encode(e.getValue()))
				.collect(Collectors.joining("&"));
		HttpClient client = clientFactory.create();
		HttpResponse<String> reply = client.send(HttpRequest.newBuilder(URI.create(endpoint))
				.header("Content-Type", "application/x-www-form-urlencoded")
				.header("Accept", "application/json")
				.POST(HttpRequest.BodyPublishers.ofString(body)).build(), HttpResponse.BodyHandlers.ofString());
		// The body is parsed before the status is checked, so error replies are read for their
		// error and error_description fields.
		JsonObject json = JsonParser.parseString(reply.body()).getAsJsonObject();
		if (reply.statusCode() != 200) {
			String description = string(json, "error_description");
			String message = string(json, "error") + (description == null ? "" : ": " + description);
			// Example: error invalid_grant with description "User is disabled" gives the message
			// "invalid_grant: User is disabled" and type DISABLED_USER; without a description the
			// message is the error code alone.
			boolean disabled = description != null && description.toLowerCase().contains("disabled");
			return new AuthResult(new AuthError(disabled ? AuthErrorType.DISABLED_USER : AuthErrorType.GENERIC, message));
		}
		// A reply without expires_in yields 0 seconds.
		JsonElement expiresIn = json.get("expires_in");
		return new AuthResult(string(json, "id_token"), string(json, "access_token"), string(json, "refresh_token"),
				expiresIn == null ? 0 : expiresIn.getAsInt());
	}

	private static String string(JsonObject json, String key) {
		JsonElement element = json.get(key);
		// A missing key and a JSON null both give null.
		return element == null || element.isJsonNull() ? null : element.getAsString();
	}

	private static String encode(String value) {
		return URLEncoder.encode(value == null ? "" : value, StandardCharsets.UTF_8);
	}
}
