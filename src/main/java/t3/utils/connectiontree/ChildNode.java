package t3.utils.connectiontree;

import org.eclipse.swt.graphics.Color;

import t3.utils.connectiontree.groups.GroupNode;
import t3.utils.connman.ConnectionInfo;

/**
 * An item of a database's folder. A placeholder stands in for items that could not be loaded and carries the
 * message as its name.
 */
public class ChildNode extends BaseNode {

	private final String name;
	protected final GroupNode parent;
	private final boolean placeholder;

	public ChildNode(String name, GroupNode parent) {
		this(name, parent, false);
	}

	public ChildNode(String name, GroupNode parent, boolean placeholder) {
		this.name = name;
		this.parent = parent;
		this.placeholder = placeholder;
	}

	@Override
	public String getName() {
		return name;
	}

	public boolean isPlaceholder() {
		return placeholder;
	}

	public DatabaseNode getDatabase() {
		return parent.getDatabase();
	}

	@Override
	public ConnectionInfo getConnectionInfo() {
		return parent.getConnectionInfo();
	}

	@Override
	public OpenConnectionNode getConnection() {
		return parent.getConnection();
	}

	@Override
	public BaseNode getParentNode() {
		return parent;
	}

	@Override
	public Color getColor() {
		return parent.getColor();
	}

	@Override
	public String toString() {
		return name;
	}
}
