package t3.auth.accessmanager;

import t3.utils.settings.ShortcutChangeNotifier;

/**
 * The user's Access Manager preference: the URL of its server.
 */
public class AccessManagerPreferences {

	public static final String ENDPOINT_KEY = "accessmanager.endpoint";

	private static final AccessManagerPreferences settings = new AccessManagerPreferences();

	public static AccessManagerPreferences getSettings() {
		return settings;
	}

	public String getEndpointUrl() {
		return ShortcutChangeNotifier.getInstance().get(ENDPOINT_KEY, null);
	}
}
