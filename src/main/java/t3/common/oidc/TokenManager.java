package t3.common.oidc;

import org.pmw.tinylog.Logger;

import t3.common.auth.oidc.result.AuthResult;

/**
 * Produces tokens for one request, in this order: refresh, then reuse of cached tokens, then a
 * full interactive sign-in.
 */
public class TokenManager {

	private final Authenticator authenticator;

	public TokenManager() {
		this.authenticator = new Authenticator();
	}

	public TokenManager(Authenticator authenticator) {
		this.authenticator = authenticator;
	}

	/**
	 * A failed refresh is logged and then falls through to the cache or to a new sign-in. Every
	 * failure comes back as an error TokenResult, never as an exception.
	 */
	public TokenResult resolveTokens(MongoOidcRequest callbackContext, TokenResult cachedTokens) {
		try {
			String refreshToken = callbackContext.getRefreshToken();
			if (refreshToken != null) {
				final AuthResult result = authenticator.refresh(refreshToken, callbackContext);
				if (!result.isError()) {
					return new TokenResult(result.getIdToken(), result.getAccessToken(), result.getRefreshToken(), result.getExpiresIn());
				}
				Logger.error("Refresh token process finished with error: " + result.getError());
			}

			// Reached only when refresh was not tried or did not succeed.
			if (cachedTokens != null) {
				Logger.info("Reusing existing OIDC tokens for connection " + callbackContext.getConnectionId());
				return cachedTokens;
			}

			AuthResult result = authenticator.authenticate(callbackContext);
			if (result.isError()) return new TokenResult(result.getError().toString());
			return new TokenResult(result.getIdToken(), result.getAccessToken(), result.getRefreshToken(), result.getExpiresIn());
		} catch (Exception e) {
			Logger.error(e);
			// Any exception becomes an error result, also one without a message.
			return new TokenResult(String.valueOf(e));
		}
	}
}
