/*
 * An AI Helper attachment record built from a workspace tab. fromOpenTab copies the tab's id,
 * connection, title, type, folder, path and position into it, and the getters return those values,
 * with the icon chosen from the tab type.
 */
package t3.dataman.gui.chatGPT.attachments;

import java.util.UUID;

import org.eclipse.swt.graphics.Image;

import t3.mcp.tabs.OpenTab;
import t3.utils.gui.icons.Icon;
import t3.utils.gui.icons.IconCache;

/**
 * One attachment of the AI Helper: a snapshot of a workspace tab, equal to another with the same values.
 */
record TabModel(TabKind kind, UUID id, String connectionId, String displayName, OpenTab.Type group, int index,
		String folder, String path, int position) {

	static TabModel fromOpenTab(OpenTab tab) {
		return new TabModel(TabKind.TAB, tab.getTabId(), tab.connectionId(), tab.getTitle(), tab.type(),
				tab.getPosition(), tab.getFolder(), tab.getPath(), tab.getPosition());
	}

	UUID getId() {
		return id;
	}

	TabKind getKind() {
		return kind;
	}

	boolean isSelectable() {
		// Only TAB-kind attachments can be selected, and every other kind reports false.
		return kind == TabKind.TAB;
	}

	OpenTab.Type getGroup() {
		return group;
	}

	int getIndex() {
		return index;
	}

	String getFolder() {
		return folder;
	}

	String getPath() {
		return path;
	}

	int getPosition() {
		return position;
	}

	String getLabel() {
		return displayName;
	}

	Image getIcon() {
		// COLLECTION and DATABASE have their own tree icons, and every other type, null included,
		// gets the connection icon.
		return IconCache.get(group == OpenTab.Type.COLLECTION ? Icon.OpenConnectionsTreeCollection
				: group == OpenTab.Type.DATABASE ? Icon.OpenConnectionsTreeDatabase : Icon.OpenConnectionsTreeConnection);
	}
}
