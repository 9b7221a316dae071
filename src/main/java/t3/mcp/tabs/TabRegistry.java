/*
 * update rebuilds a full list of tab snapshots from the folder and swaps it into a volatile field
 * in one write, so readers on other threads get either the old or the new immutable list, never a
 * partly built one.
 */
package t3.mcp.tabs;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;

import t3.utils.connman.ConnectionInfo;
import t3.utils.swt.tabs.ConnectionTab;

/**
 * The program's open tabs. The main window updates it from its tab folder's events (on the UI thread); any thread
 * reads it.
 */
public final class TabRegistry {

	private static final TabRegistry INSTANCE = new TabRegistry();
	/**
	 * Widget data key that keeps a tab's id across updates; a tab without one gets a random id
	 * once.
	 */
	private static final String TAB_ID = "t3.mcp.tabId";

	private volatile List<OpenTab> tabs = List.of();

	private TabRegistry() {
	}

	public static TabRegistry getInstance() {
		return INSTANCE;
	}

	public List<OpenTab> getTabs() {
		return tabs;
	}

	/**
	 * Takes the folder's connection tabs as they are now.
	 */
	public void update(CTabFolder folder) {
		List<OpenTab> now = new ArrayList<>();
		CTabItem[] items = folder.getItems();
		// position counts every item, non-connection tabs included, so the listed positions can
		// skip numbers.
		for (int position = 0; position < items.length; position++) {
			CTabItem item = items[position];
			if (item.getControl() instanceof ConnectionTab tab && !tab.isDisposed()) {
				UUID id = (UUID) tab.getData(TAB_ID);
				if (id == null) {
					id = UUID.randomUUID();
					tab.setData(TAB_ID, id);
				}
				ConnectionInfo info = tab.getConnectionInfo();
				String database = tab.getDatabaseName();
				String collection = tab.getCollectionName();
				// Collection wins over database: a collection name alone gives COLLECTION.
				OpenTab.Type type = collection != null ? OpenTab.Type.COLLECTION
						: database != null ? OpenTab.Type.DATABASE : OpenTab.Type.CONNECTION;
				now.add(new OpenTab(id, item.getText(), type, tab.getConnectionId(), info == null ? null : info.getName(),
						database, collection, info != null, position));
			}
		}
		tabs = List.copyOf(now);
	}
}
