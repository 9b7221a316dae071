package t3.utils.connman;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.UUID;

import t3.git.GitStore;
import t3.model.GroupStore;
import t3.utils.FeatureToggle;
import t3.utils.connman.sync.ConnectionContentHelper;
import t3.utils.connman.sync.ConnectionStorage;
import t3.utils.connman.sync.ResourceTreeManager;
import t3.utils.settings.ShortcutChangeNotifier;

/**
 * The saved connections of the program: this machine's, the team groups' (the database of the setting
 * "groups.uri") and, with the git integration on, the git store's (the working copy of the setting "git.store").
 */
public class ConnectionManager {

	private static ConnectionManager instance;

	private final ConnectionStorage storage = new ConnectionStorage(ConnectionStorage.defaultFile());
	private final GroupStore groupStore = new GroupStore(ShortcutChangeNotifier.getInstance().get("groups.uri", ""));
	private final ResourceTreeManager resourceTree = new ResourceTreeManager(storage, groupStore, ConnectionOptions::new);
	private final ConnectionContentHelper contentHelper = new ConnectionContentHelper();

	private ConnectionManager() {
		String path = ShortcutChangeNotifier.getInstance().get("git.store", "");
		if (FeatureToggle.GIT_INTEGRATION.isEnabled() && !path.isEmpty()) {
			ConnectionOptions root = new ConnectionOptions();
			root.setFolder(true);
			root.setName("Git: " + path);
			root.setUuid(UUID.nameUUIDFromBytes(path.getBytes(StandardCharsets.UTF_8)));
			GitStore store = new GitStore(Path.of(path), root);
			resourceTree.getGitConnections().put(store, store.getConnections());
			resourceTree.getStoreConnections().put(root, store);
		}
	}

	public static synchronized ConnectionManager getInstance() {
		if (instance == null) {
			instance = new ConnectionManager();
		}
		return instance;
	}

	public ConnectionStorage getStorage() {
		return storage;
	}

	public GroupStore getGroupStore() {
		return groupStore;
	}

	public ResourceTreeManager getResourceTree() {
		return resourceTree;
	}

	public ConnectionContentHelper getContentHelper() {
		return contentHelper;
	}

	/**
	 * The saved connection or folder with that id in any store, or null.
	 */
	public TreeElement getConnection(UUID id) {
		return resourceTree.findConnection(id);
	}
}
