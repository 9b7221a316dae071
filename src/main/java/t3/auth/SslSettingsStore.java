package t3.auth;

import java.util.UUID;

import t3.utils.settings.ShortcutChangeNotifier;

/**
 * The TLS override of one connection, kept in the settings store under "ssl.ID.KEY".
 */
class SslSettingsStore {

	private final String prefix;

	SslSettingsStore(UUID connectionId) {
		prefix = "ssl." + connectionId + ".";
	}

	boolean exists() {
		return get(SslSettingKey.FLAG) != null;
	}

	void remove(SslSettingKey key) {
		put(key, null);
	}

	void put(SslSettingKey key, String value) {
		ShortcutChangeNotifier settings = ShortcutChangeNotifier.getInstance();
		settings.put(prefix + key, value);
		settings.save();
	}

	String get(SslSettingKey key) {
		return ShortcutChangeNotifier.getInstance().get(prefix + key, null);
	}

	boolean getBoolean(SslSettingKey key) {
		return Boolean.parseBoolean(get(key));
	}

	/**
	 * The stored path, or null when none is stored.
	 */
	String getPath(SslSettingKey key) {
		String value = get(key);
		return value == null || value.isEmpty() ? null : value;
	}
}
