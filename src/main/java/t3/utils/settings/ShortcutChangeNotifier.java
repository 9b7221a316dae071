package t3.utils.settings;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;

import org.pmw.tinylog.Logger;

/**
 * The application's settings store: one properties file under the user's home, or the file that the
 * system property {@value #FILE_PROPERTY} names.
 */
public class ShortcutChangeNotifier {

	public static final String FILE_PROPERTY = "nimbusdesk.settings";

	private static ShortcutChangeNotifier instance;

	private final Path file;
	private final Properties properties = new Properties();

	private ShortcutChangeNotifier(Path file) {
		this.file = file;
		if (Files.isRegularFile(file)) {
			try (InputStream in = Files.newInputStream(file)) {
				properties.load(in);
			} catch (IOException e) {
				Logger.error(e, "Could not read the settings from " + file);
			}
		}
	}

	public static synchronized ShortcutChangeNotifier getInstance() {
		if (instance == null) {
			String path = System.getProperty(FILE_PROPERTY);
			instance = new ShortcutChangeNotifier(path != null ? Paths.get(path)
					: Paths.get(System.getProperty("user.home"), ".nimbusdesk", "settings.properties"));
		}
		return instance;
	}

	public Path getFile() {
		return file;
	}

	public synchronized String get(String key, String defaultValue) {
		return properties.getProperty(key, defaultValue);
	}

	public synchronized void put(String key, String value) {
		if (value == null) {
			properties.remove(key);
		} else {
			properties.setProperty(key, value);
		}
	}

	public synchronized void save() {
		try {
			Files.createDirectories(file.toAbsolutePath().getParent());
			try (OutputStream out = Files.newOutputStream(file)) {
				properties.store(out, null);
			}
		} catch (IOException e) {
			Logger.error(e, "Could not save the settings to " + file);
		}
	}
}
