package t3.utils;

import t3.utils.settings.ShortcutChangeNotifier;

/**
 * Features switched on by a setting: "feature.NAME=true".
 */
public enum FeatureToggle {
	GIT_INTEGRATION;

	public boolean isEnabled() {
		return Boolean.parseBoolean(ShortcutChangeNotifier.getInstance().get("feature." + name(), "false"));
	}
}
