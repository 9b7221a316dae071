package t3.utils.connectiontree.groups;

import org.bson.Document;

import t3.utils.connectiontree.DatabaseNode;
import t3.utils.connectiontree.HistoryNode;

/**
 * The collections that have a Collection History: the history of NAME is kept in the collection NAME{@value #SUFFIX}
 * of the same database.
 */
public class HistoriesFolder extends GroupNode {

	public static final String SUFFIX = ".history";

	public HistoriesFolder(DatabaseNode database) {
		super(database, "Histories");
	}

	@Override
	protected void loadItems() {
		for (Document entry : listCollections()) {
			String name = entry.getString("name");
			if (name.endsWith(SUFFIX)) {
				items.add(new HistoryNode(name.substring(0, name.length() - SUFFIX.length()), this));
			}
		}
	}
}
