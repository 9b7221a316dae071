package t3.utils.connectiontree;

import t3.utils.connman.hosts.HostInfo;

/**
 * One member of a replica set; opening it opens a connection to that member alone.
 */
public class ServerNode extends BaseNode {

	private final ReplicaSetNode parent;
	private final HostInfo member;

	public ServerNode(ReplicaSetNode parent, HostInfo member) {
		this.parent = parent;
		this.member = member;
	}

	public HostInfo getMember() {
		return member;
	}

	@Override
	public String getName() {
		return member.toString();
	}

	@Override
	public BaseNode getParentNode() {
		return parent;
	}
}
