/*
 * Keeps string properties in a file named after the store, beside the settings file. The file is
 * read once, when the store is opened. get and put change only memory until save writes every
 * property back. All three synchronize on the store.
 */
package t3.utils.prefs;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.pmw.tinylog.Logger;

import t3.utils.settings.ShortcutChangeNotifier;

/**
 * A named properties file beside the settings file.
 */
public class PropertyStore {

	private final Path file;
	private final Properties properties = new Properties();

	private PropertyStore(Path file) {
		this.file = file;
		// A missing or unreadable file leaves the store empty; read errors are only logged.
		if (Files.isRegularFile(file)) {
			try (InputStream in = Files.newInputStream(file)) {
				properties.load(in);
			} catch (IOException e) {
				Logger.error(e, "Could not read " + file);
			}
		}
	}

	/**
	 * With the settings at ~/.nimbusdesk/settings.properties, open("layout") uses
	 * ~/.nimbusdesk/layout.properties.
	 */
	public static PropertyStore open(String name) {
		Path settings = ShortcutChangeNotifier.getInstance().getFile().toAbsolutePath();
		return new PropertyStore(settings.resolveSibling(name + ".properties"));
	}

	public synchronized String get(String key) {
		return properties.getProperty(key);
	}

	/**
	 * A null value removes the key.
	 */
	public synchronized void put(String key, String value) {
		if (value == null) {
			properties.remove(key);
		} else {
			properties.setProperty(key, value);
		}
	}

	public synchronized void save() {
		try {
			// Creates any missing parent folders so that a first save can succeed.
			Files.createDirectories(file.getParent());
			try (OutputStream out = Files.newOutputStream(file)) {
				properties.store(out, null);
			}
		} catch (IOException e) {
			Logger.error(e, "Could not save " + file);
		}
	}
}
