package t3.utils.connectiontree;

import java.util.ArrayList;
import java.util.List;


/**
 * The favourites branch: one folder a connection, holding its favourite databases.
 */
public class FavoritesNode extends BaseNode implements ContainerNode {

	private final List<BaseNode> children = new ArrayList<>();

	/**
	 * Builds the folders anew from the favourite flags of the open connections' databases.
	 */
	public void rebuild(List<OpenConnectionNode> connections) {
		children.clear();
		for (OpenConnectionNode connection : connections) {
			FolderNode folder = null;
			for (Object child : connection.getChildren()) {
				DatabaseNode database = (DatabaseNode) child;
				if (Boolean.TRUE.equals(database.getFavorite())) {
					if (folder == null) {
						folder = new FolderNode(this, connection);
					}
					folder.addChild(database);
				}
			}
		}
	}

	public void add(BaseNode child) {
		children.add(child);
	}

	@Override
	public List getChildren() {
		return children;
	}

	@Override
	public boolean hasChildren() {
		return !children.isEmpty();
	}

	@Override
	public String getName() {
		return "Favorites";
	}
}
