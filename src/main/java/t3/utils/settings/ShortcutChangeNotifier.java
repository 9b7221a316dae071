package t3.utils.settings;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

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
	private final List<ShortcutChangeListener> listeners = new CopyOnWriteArrayList<>();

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

	/**
	 * Sets or, for a null value, removes a setting; the listeners are told when the value changes.
	 */
	public void put(String key, String value) {
		synchronized (this) {
			Object old = value == null ? properties.remove(key) : properties.setProperty(key, value);
			if (Objects.equals(old, value))
				return;
		}
		for (ShortcutChangeListener listener : listeners) {
			listener.settingsChanged(Set.of(key));
		}
	}

	/**
	 * The ids of the charts that the Server Status tab shows; empty when none are stored.
	 */
	public Collection<Integer> getServerStatusCharts() {
		String value = get("serverStatus.charts", "");
		return value.isEmpty() ? List.of() : Arrays.stream(value.split(",")).map(Integer::valueOf).toList();
	}

	/**
	 * The update period of the Server Status tab in milliseconds; 0 when none is stored.
	 */
	public int getServerStatusPeriod() {
		return Integer.parseInt(get("serverStatus.period", "0"));
	}

	public void setServerStatusSettings(int periodMillis, Set<Integer> chartIds) {
		put("serverStatus.period", String.valueOf(periodMillis));
		put("serverStatus.charts", chartIds.stream().sorted().map(String::valueOf).collect(Collectors.joining(",")));
	}

	public void addListener(ShortcutChangeListener listener) {
		listeners.add(listener);
	}

	public void removeListener(ShortcutChangeListener listener) {
		listeners.remove(listener);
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
