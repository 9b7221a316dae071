package t3.utils.settings;

import java.util.Set;

/**
 * Told by the settings store which setting keys have changed, e.g. "shortcutManager".
 */
@FunctionalInterface
public interface ShortcutChangeListener {

	void settingsChanged(Set<String> changedKeys);
}
