/*
 * Lists a database's ordinary collections as nodes sorted by name, skipping system collections and
 * views and flagging time-series and clustered collections from the listing.
 */
package t3.utils.connectiontree.groups;

import org.bson.Document;

import t3.utils.connectiontree.CollectionNode;
import t3.utils.connectiontree.DatabaseNode;

/**
 * The database's collections, time-series and clustered ones marked; system collections are listed apart.
 */
public class CollectionsFolder extends GroupNode {

	public CollectionsFolder(DatabaseNode database) {
		super(database, "Collections");
	}

	@Override
	protected void loadItems() {
		for (Document entry : listCollections()) {
			String type = entry.getString("type");
			String name = entry.getString("name");
			if (name.startsWith("system.") || "view".equals(type)) {
				continue;
			}
			// A missing options entry reads as an empty document, so both flags fall back to
			// false.
			Document options = entry.get("options", new Document());
			items.add(new CollectionNode(name, this, "timeseries".equals(type) || options.containsKey("timeseries"),
					options.containsKey("clusteredIndex")));
		}
		// compareTo orders by character code, so "Zeta" sorts before "alpha".
		items.sort((a, b) -> a.getName().compareTo(b.getName()));
	}
}
