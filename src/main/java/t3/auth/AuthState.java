/*
 * Holds one unchanging snapshot of a login: the token result with its access token, refresh token
 * and expiry instant. The constructor stores whatever it is given, nulls included, and the getters
 * only read the values back.
 */
package t3.auth;

import java.time.Instant;

import t3.common.oidc.TokenResult;

/**
 * One snapshot of the Access Manager login: the tokens, and when they expire.
 */
public final class AuthState {

	private final TokenResult token;
	private final String accessToken;
	private final String refreshToken;
	private final Instant expiry;

	public AuthState(TokenResult token, String accessToken, String refreshToken, Instant expiry) {
		this.token = token;
		this.accessToken = accessToken;
		this.refreshToken = refreshToken;
		this.expiry = expiry;
	}

	public TokenResult getToken() {
		return token;
	}

	public String getAccessToken() {
		return accessToken;
	}

	public String getRefreshToken() {
		return refreshToken;
	}

	public Instant getExpiry() {
		return expiry;
	}
}
