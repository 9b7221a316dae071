package t3.common.oidc;

/**
 * Mutable holder for the authorization code exchange. Every field starts null and is filled by
 * setters before the token request is made.
 */
public class TokenRequest {
	private String clientId;
	private String redirectUri;
	private String code;
	private String codeVerifier;
	private String tokenEndpoint;
	private String scope;
	public String getClientId() {
		return clientId;
	}
	public String getRedirectUri() {
		return redirectUri;
	}
	public String getCode() {
		return code;
	}
	public String getCodeVerifier() {
		return codeVerifier;
	}
	public String getTokenEndpoint() {
		return tokenEndpoint;
	}
	public String getScope() {
		return scope;
	}
	public void setScope(String scope) {
		this.scope = scope;
	}
	/**
	 * @param tokenEndpoint the tokenEndpoint to set
	 */
	public void setTokenEndpoint(String tokenEndpoint) {
		this.tokenEndpoint = tokenEndpoint;
	}
	/**
	 * @param codeVerifier the codeVerifier to set
	 */
	public void setCodeVerifier(String codeVerifier) {
		this.codeVerifier = codeVerifier;
	}
	/**
	 * @param code the code to set
	 */
	public void setCode(String code) {
		this.code = code;
	}
	/**
	 * @param redirectUrl the redirectUrl to set
	 */
	public void setRedirectUri(String redirectUrl) {
		// OidcAuthenticator passes the same redirect URI it sent to the authorization endpoint,
		// because OAuth requires the two to match.
		this.redirectUri = redirectUrl;
	}
	/**
	 * @param clientId the clientId to set
	 */
	public void setClientId(String clientId) {
		this.clientId = clientId;
	}
}
