package t3.mcp.tabs;

import java.util.UUID;

/**
 * One open tab of the main window, as it was when the registry last looked.
 */
public record OpenTab(UUID id, String name, Type type, String connectionId, String connectionName,
		String databaseName, String collectionName, boolean connectionAvailable) {

	/** What the tab works on. */
	public enum Type {
		CONNECTION, DATABASE, COLLECTION
	}

	/** Whether the tab's connection is open (a restored tab may still wait for it). */
	public boolean isConnectionAvailable() {
		return connectionAvailable;
	}
}
