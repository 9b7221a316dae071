/*
 * Carries either a token set with its expires-in value or an AuthError, depending on which
 * constructor built it. isError tests only whether an error is present.
 */
package t3.common.auth.oidc.result;

/**
 * The tokens an OIDC flow or token request gave, or its error.
 */
public class AuthResult {

	private final String idToken;
	private final String accessToken;
	private final String refreshToken;
	private final int expiresIn;
	private final AuthError error;

	public AuthResult(String idToken, String accessToken, String refreshToken, int expiresIn) {
		this.idToken = idToken;
		this.accessToken = accessToken;
		this.refreshToken = refreshToken;
		this.expiresIn = expiresIn;
		this.error = null;
	}

	/**
	 * The error form leaves every token null and expiresIn at zero, so callers must check isError
	 * before reading tokens.
	 */
	public AuthResult(AuthError error) {
		this.idToken = null;
		this.accessToken = null;
		this.refreshToken = null;
		this.expiresIn = 0;
		this.error = error;
	}

	public boolean isError() {
		return error != null;
	}

	public AuthError getError() {
		return error;
	}

	public String getIdToken() {
		return idToken;
	}

	public String getAccessToken() {
		return accessToken;
	}

	public String getRefreshToken() {
		return refreshToken;
	}

	public int getExpiresIn() {
		return expiresIn;
	}
}
