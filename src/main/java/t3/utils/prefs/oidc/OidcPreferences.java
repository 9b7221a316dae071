/*
 * Reads the OIDC token-cache switch from the settings store: an absent key means enabled, and any
 * value but "true" (any case) means disabled.
 */
package t3.utils.prefs.oidc;

import t3.utils.settings.ShortcutChangeNotifier;

/**
 * The user's MongoDB OIDC preferences.
 */
public class OidcPreferences {

	public static final String TOKEN_CACHE_KEY = "oidc.tokenCache";

	private static final OidcPreferences instance = new OidcPreferences();

	public static OidcPreferences getInstance() {
		return instance;
	}

	public boolean isTokenCacheEnabled() {
		return Boolean.parseBoolean(ShortcutChangeNotifier.getInstance().get(TOKEN_CACHE_KEY, "true"));
	}
}
