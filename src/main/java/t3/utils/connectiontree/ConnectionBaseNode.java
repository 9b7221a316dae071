package t3.utils.connectiontree;

/**
 * A node that stands for a whole connection.
 */
public abstract class ConnectionBaseNode extends BaseNode {

	public abstract boolean isReadOnly();
}
