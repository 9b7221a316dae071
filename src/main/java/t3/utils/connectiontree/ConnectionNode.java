/*
 * Stored tree entry at level 4 that names a saved connection through its "connectionId" property
 * and becomes an open connection node when the tree builds nodes from it. openConnection looks for
 * the options in the connection manager's store and then in the access manager session. For
 * entries of version 4 or later with no options found, it derives them from the parent
 * connection's options, narrowed to the stored host and port. The connection is then opened
 * through UiRunner.runSync, and a missing option set or a null result ends in a RuntimeException.
 */
package t3.utils.connectiontree;

import java.util.Map;
import java.util.UUID;

import t3.utils.connman.ConnectionOptions;

public class ConnectionNode extends t3.utils.nodes.StoredNode {
    public ConnectionNode() {
    }

    public ConnectionNode(final Map init) {
        super(init);
    }

    @Override
    public int getLevel() {
        return 4;
    }

    @Override
    public String getType() {
        return "ConnectionNode";
    }

    public OpenConnectionNode createConnection(final t3.utils.nodes.TreeContext context) {
        return new OpenConnectionNode(this, context);
    }

    public t3.utils.connman.ConnectionInfo openConnection() {
        final t3.utils.connman.ConnectionInfo result;
        // The "connectionId" property must hold a UUID string, or UUID.fromString throws
        // IllegalArgumentException.
        final UUID connectionId = UUID.fromString((String) this.getProperty("connectionId"));
        final t3.dataman.mongodb.app.ConnectionManager connectionManager = t3.dataman.gui.Application.getInstance().getConnectionManager();
        ConnectionOptions opts = (ConnectionOptions) connectionManager.getConnectionStore().getConnection(connectionId);
        if (opts == null) {
            opts = t3.auth.AccessManagerSession.getInstance().findConnection(connectionId);
        }
        t3.utils.connman.hosts.HostInfo hostInfo = null;

        // Parent, host and port properties are read only for version 4 entries or newer; older
        // entries rely on the two lookups above.
        if (this.getVersion() >= 4) {
            final String parentConnectionId = (String) this.getProperty("parentConnectionID");
            if (opts == null && !parentConnectionId.isEmpty()) {

                // Derive the options for this host from the parent connection
                final UUID parentConnId = UUID.fromString((String) this.getProperty("parentConnectionID"));
                final String host = (String) this.getProperty("host");
                final int port = (Integer) this.getProperty("port");
                // The parent's options are copied for the single stored server, then given this
                // node's own id and a link to the parent id, so the derived options are keyed as
                // this connection.
                final ConnectionOptions newOpts = ((ConnectionOptions) connectionManager.getConnectionStore().getConnection(parentConnId)).forServer(new t3.utils.connman.hosts.ServerAddress(host, port));

                // hostInfo stays null unless the options were derived from the parent, so a
                // specific host is passed to openConnection only in that case.
                hostInfo = new t3.utils.connman.hosts.HostInfo(host, port);

                newOpts.setId(connectionId);
                newOpts.setParentUuid(parentConnId);
                opts = newOpts;
            }
        }

        if (opts != null) {
            // A one-element array lets the lambda store its result, because captured locals must
            // be effectively final; finalOpts and finalHostInfo exist for the same reason.
            final t3.utils.connman.ConnectionInfo[] resultholder = {null};
            final ConnectionOptions finalOpts = opts;
            final t3.utils.connman.hosts.HostInfo finalHostInfo = hostInfo;
            t3.dataman.mongodb.app.UiRunner.runSync(() -> resultholder[0] = connectionManager.openConnection(finalOpts, finalHostInfo));
            // The result is read right after runSync returns, so this line relies on runSync
            // having run the lambda by then.
            result = resultholder[0];
        } else {
            throw new RuntimeException("Connection not available.");
        }

        if (null == result) {
            // A null result closes the connection held under this id before failing with the same
            // message as the missing-options case.
            connectionManager.closeConnection(connectionId);
            throw new RuntimeException("Connection not available.");
        }
        return result;
    }

    @Override
    public t3.utils.nodes.TreeNode createNode(final t3.utils.nodes.TreeContext context) {
        // Delegates to createConnection, so each call yields a new OpenConnectionNode bound to
        // this stored node and the given context.
        return this.createConnection(context);
    }
}
