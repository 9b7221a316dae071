/*
 * Finds the database's views among the listCollections entries of type "view" and builds a
 * ViewNode for each from its name and its options' "viewOn".
 */
package t3.utils.connectiontree.groups;

import org.bson.Document;

import t3.utils.connectiontree.DatabaseNode;
import t3.utils.connectiontree.ViewNode;
import t3.utils.connman.ViewInfo;

/**
 * The database's views, each with the collection or view it reads from.
 */
public class ViewsFolder extends GroupNode {

	public ViewsFolder(DatabaseNode database) {
		super(database, "Views");
	}

	@Override
	protected void loadItems() {
		for (Document entry : listCollections()) {
			if ("view".equals(entry.getString("type"))) {
				ViewInfo info = new ViewInfo();
				info.name = entry.getString("name");
				// An entry without "options" falls back to an empty document, so viewOn is then
				// null.
				info.viewOn = entry.get("options", new Document()).get("viewOn");
				new ViewNode(info, this);
			}
		}
	}

	public void addView(ViewNode view) {
		items.add(view);
	}
}
