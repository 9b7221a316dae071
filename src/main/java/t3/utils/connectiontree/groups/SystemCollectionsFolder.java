/*
 * Lists the collections whose names start with "system." as SystemCollectionNodes, keeping the
 * full name, such as "system.views".
 */
package t3.utils.connectiontree.groups;

import org.bson.Document;

import t3.utils.connectiontree.DatabaseNode;
import t3.utils.connectiontree.SystemCollectionNode;

/**
 * The database's "system." collections.
 */
public class SystemCollectionsFolder extends GroupNode {

	public SystemCollectionsFolder(DatabaseNode database) {
		super(database, "System");
	}

	@Override
	protected void loadItems() {
		for (Document entry : listCollections()) {
			String name = entry.getString("name");
			// Names with "system." only further in, such as "logs.system.x", are left out.
			if (name.startsWith("system.")) {
				items.add(new SystemCollectionNode(name, this));
			}
		}
	}
}
