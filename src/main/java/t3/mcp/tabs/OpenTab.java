package t3.mcp.tabs;

import java.util.UUID;

/**
 * One open tab of the main window, as it was when the registry last looked.
 */
public record OpenTab(UUID id, String name, Type type, String connectionId, String connectionName,
		String databaseName, String collectionName, boolean connectionAvailable, int position) {

	/** What the tab works on. */
	public enum Type {
		CONNECTION, DATABASE, COLLECTION
	}

	/**
	 * A tab as the AI Helper keeps it: its group is the type, its folder the database and its path the collection;
	 * the index is its place among the tabs, as the position.
	 */
	public OpenTab(UUID tabId, String title, int position, int index, String connectionId, Type group, String folder,
			String path) {
		this(tabId, title, group, connectionId, null, folder, path, false, position);
	}

	/** Whether the tab's connection is open (a restored tab may still wait for it). */
	public boolean isConnectionAvailable() {
		return connectionAvailable;
	}

	public UUID getTabId() {
		return id;
	}

	public String getTitle() {
		return name;
	}

	public int getPosition() {
		return position;
	}

	public String getFolder() {
		return databaseName;
	}

	public String getPath() {
		return collectionName;
	}
}
