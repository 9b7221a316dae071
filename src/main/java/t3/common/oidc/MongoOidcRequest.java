package t3.common.oidc;

import com.mongodb.MongoCredential.OidcCallbackContext;

import java.time.Duration;
import java.util.List;

/**
 * Adapts the MongoDB driver's OIDC callback context to OidcRequest. User name, timeout, version
 * and refresh token come straight from the context. Issuer, client id and scopes come from its IdP
 * info. Token setters discard their values and getIdToken always returns null, so no tokens are
 * kept here. The refreshed, retry, nonce and connection-id values can change only through the
 * with* methods, because their setters are private. Each call returns a new request over the same
 * context and leaves the original as it was.
 */
public class MongoOidcRequest implements OidcRequest {
	private final OidcCallbackContext callbackContext;
	private boolean refreshed;
	private boolean allowRetry;
	private boolean nonceRequired;

	private String connectionId;

	public MongoOidcRequest(OidcCallbackContext callbackContext) {
		this.callbackContext = callbackContext;
	}

	/**
	 * Intentionally discards the value; getIdToken never returns it.
	 */
	@Override
	public void setIdToken(String idToken) {
		// no-op
	}

	@Override
	public void setAccessToken(String accessToken) {
		// no-op
	}

	@Override
	public String getIdToken() {
		return null;
	}

	@Override
	public String getUserName() {
		return callbackContext.getUserName();
	}

	@Override
	public Duration getTimeout() {
		return callbackContext.getTimeout();
	}

	@Override
	public int getVersion() {
		return callbackContext.getVersion();
	}

	/**
	 * Reads through getIdpInfo on every call instead of caching the value.
	 */
	@Override
	public String getIssuer() {
		return callbackContext.getIdpInfo().getIssuer();
	}

	@Override
	public String getClientId() {
		return callbackContext.getIdpInfo().getClientId();
	}

	@Override
	public List getRequestScopes() {
		return callbackContext.getIdpInfo().getRequestScopes();
	}

	@Override
	public String getRefreshToken() {
		return callbackContext.getRefreshToken();
	}

	@Override
	public boolean isRefreshed() {
		return refreshed;
	}

	@Override
	public boolean isAllowRetry() {
		return allowRetry;
	}

	@Override
	public boolean isNonceRequired() {
		return nonceRequired;
	}

	private void setRefreshed(boolean refreshed) {
		this.refreshed = refreshed;
	}

	private void setAllowRetry(boolean allowRetry) {
		this.allowRetry = allowRetry;
	}

	private void setNonceRequired(boolean required) {
		this.nonceRequired = required;
	}

	@Override
	public String getConnectionId() {
		return connectionId;
	}

	private void setConnectionId(String connectionId) {
		this.connectionId = connectionId;
	}

	/**
	 * Builds a new request over the same callback context.
	 */
	public MongoOidcRequest withRefreshed(boolean refreshed) {
		MongoOidcRequest request = new MongoOidcRequest(callbackContext);
		request.setRefreshed(refreshed);
		request.setAllowRetry(allowRetry);
		return request;
	}

	public MongoOidcRequest withAllowRetry(boolean allowRetry) {
		MongoOidcRequest request = new MongoOidcRequest(callbackContext);
		request.setAllowRetry(allowRetry);
		request.setRefreshed(refreshed);
		return request;
	}

	public MongoOidcRequest withNonceRequired(boolean required) {
		MongoOidcRequest request = new MongoOidcRequest(callbackContext);
		request.setAllowRetry(allowRetry);
		request.setRefreshed(refreshed);
		request.setNonceRequired(required);
		return request;
	}

	/**
	 * Carries over the retry, refreshed and nonce flags, then sets the new connection id.
	 */
	public MongoOidcRequest withConnectionId(String connectionId) {
		MongoOidcRequest request = new MongoOidcRequest(callbackContext);
		request.setAllowRetry(allowRetry);
		request.setRefreshed(refreshed);
		request.setNonceRequired(nonceRequired);
		request.setConnectionId(connectionId);
		return request;
	}
}
