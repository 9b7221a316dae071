package t3.utils.connectiontree.groups;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.bson.Document;
import org.eclipse.swt.graphics.Color;

import t3.utils.connectiontree.BaseNode;
import t3.utils.connectiontree.ChildNode;
import t3.utils.connectiontree.DatabaseNode;
import t3.utils.connectiontree.OpenConnectionNode;
import t3.utils.connman.ConnectionInfo;

/**
 * One of a database's folders: its items are loaded from the server on first use and kept until invalidated. When
 * loading fails the folder holds one placeholder with the error.
 */
public abstract class GroupNode extends BaseNode {

	protected final DatabaseNode database;
	private final String name;
	protected final List<BaseNode> items = new ArrayList<>();
	private volatile boolean loaded;

	protected GroupNode(DatabaseNode database, String name) {
		this.database = database;
		this.name = name;
	}

	/**
	 * Reads the folder's items from the server and adds them to {@link #items}.
	 */
	protected abstract void loadItems();

	public synchronized void load() {
		if (loaded) {
			return;
		}
		items.clear();
		try {
			loadItems();
		} catch (RuntimeException e) {
			items.clear();
			items.add(new ChildNode("Unable to load: " + e.getMessage(), this, true));
		}
		loaded = true;
	}

	public synchronized List getItems() {
		return new ArrayList<>(items);
	}

	public boolean isLoaded() {
		return loaded;
	}

	public synchronized boolean contains(String itemName) {
		return find(itemName) != null;
	}

	public synchronized Object find(String itemName) {
		for (BaseNode item : items) {
			if (item.getName().equals(itemName) && !(item instanceof ChildNode && ((ChildNode) item).isPlaceholder())) {
				return item;
			}
		}
		return null;
	}

	public synchronized void clear() {
		items.clear();
		loaded = false;
	}

	/**
	 * Makes the next {@link #load()} read the items again.
	 */
	public void invalidate() {
		loaded = false;
	}

	/**
	 * Reads the items again and hands the folder to the consumer.
	 */
	public void refresh(Consumer lambda) {
		invalidate();
		load();
		if (lambda != null) {
			lambda.accept(this);
		}
	}

	/**
	 * The database's collection entries of listCollections.
	 */
	protected List<Document> listCollections() {
		return getConnectionInfo().getDatabase(database.getName()).listCollections().into(new ArrayList<>());
	}

	public DatabaseNode getDatabase() {
		return database;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public boolean hasChildren() {
		return true;
	}

	@Override
	public ConnectionInfo getConnectionInfo() {
		return database.getConnectionInfo();
	}

	@Override
	public OpenConnectionNode getConnection() {
		return database.getConnection();
	}

	@Override
	public BaseNode getParentNode() {
		return database;
	}

	@Override
	public Color getColor() {
		return database.getColor();
	}

	@Override
	public String toString() {
		return name;
	}
}
