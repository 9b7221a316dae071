/*
 * Keeps the saved connections in memory, keyed by UUID in the order first added, and rewrites the
 * whole JSON file after every add, update or remove. The constructor loads the file through
 * ConnectionContentHelper and logs a read or parse failure instead of throwing it. The public
 * instance methods except writeToFile synchronize on the store.
 */
package t3.utils.connman.sync;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.pmw.tinylog.Logger;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import t3.utils.connman.TreeElement;
import t3.utils.settings.ShortcutChangeNotifier;

/**
 * The saved connections of this machine, kept as JSON in a file beside the settings.
 */
public class ConnectionStorage {

	private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

	private final Path file;
	private final Map<UUID, TreeElement> connections = new LinkedHashMap<>();

	public ConnectionStorage(Path file) {
		this.file = file;
		try {
			for (TreeElement element : new ConnectionContentHelper().loadConnections(file)) {
				// A repeated UUID replaces the earlier element but keeps its place in the order.
				connections.put(element.getUuid(), element);
			}
		} catch (IOException | RuntimeException e) {
			Logger.error(e, "Could not read the connections from " + file);
		}
	}

	/**
	 * The file "connections.json" beside the settings file.
	 */
	public static Path defaultFile() {
		return ShortcutChangeNotifier.getInstance().getFile().toAbsolutePath().resolveSibling("connections.json");
	}

	public synchronized Collection<TreeElement> getConnections() {
		// A copy, so the caller can iterate it while other threads change the store.
		return new ArrayList<>(connections.values());
	}

	public synchronized TreeElement get(UUID id) {
		return connections.get(id);
	}

	public synchronized void addConnections(List<TreeElement> added) {
		for (TreeElement element : added) {
			element.prepareForSave();
			connections.put(element.getUuid(), element);
		}
		save();
	}

	public synchronized void updateConnections(Map<UUID, TreeElement> updated) {
		// The map's keys are not used: each value goes in under its own UUID.
		addConnections(new ArrayList<>(updated.values()));
	}

	public synchronized void removeConnections(List<TreeElement> removed) {
		removed.forEach(element -> connections.remove(element.getUuid()));
		save();
	}

	private void save() {
		try {
			writeToFile(new ArrayList<>(connections.values()), file);
		} catch (IOException e) {
			// The in-memory map keeps the change even when writing fails.
			Logger.error(e, "Could not save the connections to " + file);
		}
	}

	public void writeToFile(List<TreeElement> elements, Path target) throws IOException {
		// toAbsolutePath gives a bare name such as connections.json a parent folder to create.
		Files.createDirectories(target.toAbsolutePath().getParent());
		Files.writeString(target, GSON.toJson(elements));
	}
}
