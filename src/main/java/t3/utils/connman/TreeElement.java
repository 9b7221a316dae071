package t3.utils.connman;

import java.util.UUID;

import t3.model.NodeContent;
import t3.model.ResourceNode;

/**
 * One saved entry of the connection stores: a connection or a folder, below the folder of its parent id.
 */
public interface TreeElement extends NodeContent {

	UUID getUuid();

	void setUuid(UUID uuid);

	UUID getParentUuid();

	void setParentUuid(UUID parentUuid);

	String getName();

	void setName(String name);

	boolean isFolder();

	void setFolder(boolean folder);

	boolean isReadOnly();

	/**
	 * This entry's node in the resource tree.
	 */
	ResourceNode getNode();

	/**
	 * Drops what ties the entry to the store it came from, before another store saves it.
	 */
	void prepareForSave();
}
