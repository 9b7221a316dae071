package t3.auth;

import java.time.Duration;
import java.time.Instant;

import com.auth0.jwt.JWT;

import t3.common.oidc.TokenResult;

/**
 * When a token result expires, read from the exp claim of its access token (or its ID token).
 */
public class TokenInfo {

	private final Instant issued;
	private final Instant expiry;

	private TokenInfo(Instant issued, Instant expiry) {
		this.issued = issued;
		this.expiry = expiry;
	}

	/**
	 * Null for a missing or failed result, or one whose tokens hold no expiry.
	 */
	public static TokenInfo from(TokenResult tokens) {
		if (tokens == null || tokens.isError()) {
			return null;
		}
		for (String token : new String[] { tokens.getAccessToken(), tokens.getIdToken() }) {
			try {
				Instant expiry = JWT.decode(token).getExpiresAtAsInstant();
				if (expiry != null) {
					return new TokenInfo(Instant.now(), expiry);
				}
			} catch (RuntimeException e) {
				// not a JWT: try the other token
			}
		}
		return null;
	}

	public static boolean isExpired(TokenInfo info) {
		return !Instant.now().isBefore(info.expiry);
	}

	public Instant getExpiry() {
		return expiry;
	}

	/**
	 * Half of the time left, at least one second, so a check comes well before the expiry.
	 */
	public Duration getRefreshInterval() {
		Duration half = Duration.between(issued, expiry).dividedBy(2);
		return half.compareTo(Duration.ofSeconds(1)) < 0 ? Duration.ofSeconds(1) : half;
	}
}
