package t3.common.oidc;

/**
 * Class for holding auth tokens. Immutable.
 */
public class TokenResult {
	private final String idToken;
	private final String accessToken;
	private final String refreshToken;
	private final int expiresIn;
	private final String error;
	
	/**
	 * Constructor for a valid instance.
	 * 
	 * @param idToken The ID token for authentication
	 * @param accessToken The access token
	 * @param refreshToken The refresh token
	 * @param expiresIn Time until the tokens are due to expire
	 */
	public TokenResult(String idToken, String accessToken, String refreshToken, int expiresIn) {
		this.idToken = idToken;
		this.accessToken = accessToken;
		this.refreshToken = refreshToken;
		this.expiresIn = expiresIn;
		this.error = null;
	}
	
	/**
	 * Constructor to represent an error.
	 * @param error The error message
	 */
	public TokenResult(String error) {
		this.error = error;
		this.idToken = null;
		this.accessToken = null;
		this.refreshToken = null;
		// Error results always report zero for expiresIn.
		this.expiresIn = 0;
	}
	
	public String getAccessToken() {
		return accessToken;
	}

	public String getRefreshToken() {
		return refreshToken;
	}
	
	public boolean isError() {
		return error != null;
	}
	
	public String getError() {
		return error;
	}
	
	public int getExpiresIn() {
		return expiresIn;
	}

	public String getIdToken() {
		return idToken;
	}
}
