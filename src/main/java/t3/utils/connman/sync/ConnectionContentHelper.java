package t3.utils.connman.sync;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import com.google.gson.Gson;

import t3.utils.connman.ConnectionOptions;
import t3.utils.connman.TreeElement;

/**
 * Reads a connections file, the JSON that {@link ConnectionStorage#writeToFile(List, Path)} writes.
 */
public class ConnectionContentHelper {

	/**
	 * The connections of the file, in a list the caller may change; empty when there is no file.
	 */
	public List<TreeElement> loadConnections(Path file) throws IOException {
		List<TreeElement> connections = new ArrayList<>();
		if (Files.isRegularFile(file)) {
			try (Reader in = Files.newBufferedReader(file)) {
				ConnectionOptions[] read = new Gson().fromJson(in, ConnectionOptions[].class);
				if (read != null) {
					connections.addAll(List.of(read));
				}
			}
		}
		return connections;
	}
}
