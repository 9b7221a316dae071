package t3.common.oidc;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import t3.auth.TokenInfo;
import t3.utils.connman.ConnectionOptions;
import t3.utils.prefs.oidc.OidcPreferences;

/**
 * Process-wide cache of tokens per connection, in a concurrent map. Lookups depend on
 * ConnectionOptions equality.
 */
public class TokenCache {

	private static TokenCache instance = new TokenCache();

	private Map<ConnectionOptions, TokenResult> cache = new ConcurrentHashMap<>();

	public static TokenCache getInstance() {
		return instance;
	}

	/**
	 * Returns a token only when caching is enabled and the token is valid. Otherwise it removes
	 * the entry, so disabling caching clears entries as they are read.
	 */
	public TokenResult get(ConnectionOptions key) {
		if (OidcPreferences.getInstance().isTokenCacheEnabled() && isValid(key)) {
			return cache.get(key);
		}
		remove(key);
		return null;
	}

	/**
	 * Ignored while caching is disabled.
	 */
	public void put(ConnectionOptions key, TokenResult value) {
		if (OidcPreferences.getInstance().isTokenCacheEnabled()) cache.put(key, value);
	}

	public void remove(ConnectionOptions key) {
		cache.remove(key);
	}

	/**
	 * A token is valid only if its entry decodes to TokenInfo and has not expired.
	 */
	public boolean isValid(ConnectionOptions key) {
		if (cache.containsKey(key)) {
			TokenInfo info = TokenInfo.from(cache.get(key));
			return info != null && !TokenInfo.isExpired(info);
		}
		return false;
	}
}
