/*
 * Wraps either a parsed discovery JSON object or an error message. The error form holds an empty
 * object, so every endpoint getter returns null and supports returns false instead of throwing.
 * Callers check getError first, as OidcService does.
 */
package t3.common.auth.oidc.model;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * The identity provider's discovery document, or the error met while loading it.
 */
public class ProviderMetadata {

	private final JsonObject json;
	private final String error;

	public ProviderMetadata(JsonObject json) {
		this.json = json;
		this.error = null;
	}

	private ProviderMetadata(String error) {
		this.json = new JsonObject();
		this.error = error;
	}

	public static ProviderMetadata error(String error) {
		return new ProviderMetadata(error);
	}

	/**
	 * Returns the String message typed as Object; null means the document loaded.
	 */
	public Object getError() {
		return error;
	}

	public String getAuthorizationEndpoint() {
		return getString("authorization_endpoint");
	}

	public String getTokenEndpoint() {
		return getString("token_endpoint");
	}

	public String getEndSessionEndpoint() {
		return getString("end_session_endpoint");
	}

	/**
	 * True when the provider lists the feature among its supported scopes or claims, such as
	 * "offline_access" or "nonce".
	 */
	public boolean supports(String feature) {
		return lists("scopes_supported", feature) || lists("claims_supported", feature);
	}

	private boolean lists(String key, String value) {
		JsonElement element = json.get(key);
		if (element == null || !element.isJsonArray()) {
			return false;
		}
		JsonArray array = element.getAsJsonArray();
		for (JsonElement item : array) {
			// getAsString throws on an item that is a JSON object, so such a list fails instead of
			// being skipped.
			if (value.equals(item.getAsString())) {
				return true;
			}
		}
		return false;
	}

	private String getString(String key) {
		JsonElement element = json.get(key);
		// A JSON null counts as missing, and a number comes back as its text.
		return element == null || element.isJsonNull() ? null : element.getAsString();
	}
}
