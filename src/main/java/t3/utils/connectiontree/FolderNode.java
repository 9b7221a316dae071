/*
 * Container node under a favorites node that groups children for one open connection. Its name,
 * connection info, color and stats all come from that connection; only the parent link and the
 * child list are its own.
 */
package t3.utils.connectiontree;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.eclipse.swt.graphics.Color;

import t3.utils.connman.ConnectionInfo;

public class FolderNode extends BaseNode implements ContainerNode {
    private FavoritesNode parent;
    private OpenConnectionNode connection;
    private List children = new ArrayList();

    @Override
    public List getChildren() {
        // Returns the field itself, so changes made through the returned list change the folder's
        // children.
        return children;
    }

    public FolderNode(final FavoritesNode parent, final OpenConnectionNode connection) {
        this.parent = parent;
        this.connection = connection;
        // The constructor adds the folder to its favorites parent, so creating one is enough for
        // it to be listed there.
        parent.add(this);
    }

    public void addChild(final BaseNode child) {
        children.add(child);
    }

    public void removeChild(final BaseNode child) {
        children.remove(child);
    }

    @Override
    public BaseNode getParentNode() {
        return this.parent;
    }

    @Override
    public String getName() {
        return this.connection.getName();
    }

    @Override
    public ConnectionInfo getConnectionInfo() {
        return connection.getConnectionInfo();
    }

    @Override
    public OpenConnectionNode getConnection() {
        // Returns the connection's own getConnection result rather than the stored field.
        return connection.getConnection();
    }

    @Override
    public Color getColor() {
        return connection.getColor();
    }

    @Override
    public boolean hasChildren() {
        return true;
    }

    @Override
    public void loadStats(final Consumer lambda, final boolean refresh) {
        connection.loadStats(lambda, refresh);
    }
}
