package t3.git;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.pmw.tinylog.Logger;

import t3.model.node.center.StoreControlCenter;
import t3.utils.connman.TreeElement;
import t3.utils.connman.sync.ConnectionContentHelper;

/**
 * Connections kept in the file "connections" of a git working copy, below one root folder; its synchronizer
 * commits the file after each change.
 */
public class GitStore implements StoreControlCenter {

	private final Path path;
	private final TreeElement root;
	private final List<TreeElement> connections = new CopyOnWriteArrayList<>();
	private final GitSynchronizer synchronizer = new GitSynchronizer(this);

	public GitStore(Path path, TreeElement root) {
		this.path = path;
		this.root = root;
		reload();
	}

	public String getPath() {
		return path.toString();
	}

	public TreeElement getRoot() {
		return root;
	}

	/**
	 * The root folder and the connections of the file; {@link #reload()} updates it in place.
	 */
	public List<TreeElement> getConnections() {
		return connections;
	}

	public GitSynchronizer getSynchronizer() {
		return synchronizer;
	}

	/**
	 * Reads the file again.
	 */
	public void reload() {
		try {
			List<TreeElement> read = new ConnectionContentHelper().loadConnections(path.resolve("connections"));
			read.add(0, root);
			connections.clear();
			connections.addAll(read);
		} catch (IOException | RuntimeException e) {
			Logger.error(e, "Could not read the connections of " + path);
		}
	}
}
