/*
 * Shows each host of a saved connection as a member node, with a state read from the live cluster
 * description when that connection is open. The nodes are built anew on each getChildren call, so
 * their states reflect the moment of that call.
 */
package t3.utils.connectiontree;

import java.util.ArrayList;
import java.util.List;

import com.mongodb.connection.ServerDescription;

import t3.utils.connman.ConnectionInfo;
import t3.utils.connman.ConnectionOptions;
import t3.utils.connman.hosts.HostInfo;
import t3.utils.connman.hosts.ServerAddress;

/**
 * The members of a saved connection with several hosts or a replica set name, each of which opens on its own. Their
 * states come from the connection while it is open.
 */
public class ReplicaSetNode extends BaseNode implements ContainerNode {

	private final ConnectionNode connection;
	private final ConnectionOptions options;

	public ReplicaSetNode(ConnectionNode connection, ConnectionOptions options) {
		this.connection = connection;
		this.options = options;
	}

	public ConnectionNode getConnectionNode() {
		return connection;
	}

	@Override
	public String getName() {
		String set = options.getReplicaSetName();
		// A null or empty replica set name gives "Members"; "rs0" gives "Replica set rs0".
		return set == null || set.isEmpty() ? "Members" : "Replica set " + set;
	}

	@Override
	public List getChildren() {
		ConnectionInfo open = t3.dataman.gui.Application.getInstance().getConnectionManager().getConnection(options.getId());
		List<ServerNode> members = new ArrayList<>();
		for (ServerAddress host : options.getHosts()) {
			HostInfo.State state = HostInfo.State.UNKNOWN;
			for (ServerDescription server : open == null ? List.<ServerDescription>of() : open.getClient().getClusterDescription().getServerDescriptions()) {
				if (server.getAddress().getHost().equals(host.getHost()) && server.getAddress().getPort() == host.getPort()) {
					state = server.isPrimary() ? HostInfo.State.PRIMARY : HostInfo.State.SECONDARY;
				}
			}
			members.add(new ServerNode(this, new HostInfo(host.getHost(), host.getPort(), state)));
		}
		return members;
	}

	@Override
	public boolean hasChildren() {
		return true;
	}
}
