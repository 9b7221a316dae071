package t3.auth;

import org.pmw.tinylog.Logger;

import t3.auth.accessmanager.TokenStore;
import t3.common.oidc.TokenResult;

/**
 * The Access Manager tokens of this run.
 */
public class TokenManager {

	private static final TokenManager instance = new TokenManager();

	private final AuthStateHolder holder = new AuthStateHolder();

	public static TokenManager getInstance() {
		return instance;
	}

	public TokenResult getTokens() {
		return holder.getState().getToken();
	}

	public void setTokens(TokenResult tokens) {
		TokenInfo info = TokenInfo.from(tokens);
		holder.setToken(tokens);
		holder.setAccessToken(tokens.getAccessToken());
		holder.setRefreshToken(tokens.getRefreshToken());
		holder.setExpiry(info == null ? null : info.getExpiry());
	}

	public void clearTokens() {
		holder.clear();
	}

	/**
	 * Keeps the new tokens in the token store, so the login outlasts a restart.
	 */
	public void onTokensUpdated() {
		try {
			TokenStore.getInstance().saveTokens(getTokens());
		} catch (RuntimeException e) {
			Logger.error(e, "Could not store the Access Manager tokens");
		}
	}
}
