package t3.model;

import java.util.UUID;

import t3.model.node.AbstractNode;
import t3.utils.connman.TreeElement;

/**
 * A saved connection or folder in the resource tree, with the id of the team group that stores it (null outside
 * the groups). Its stored info (ids, folder flag) is read from and written to the element it holds.
 */
public class ResourceNode extends AbstractNode {

	private final TreeElement content;
	private final String groupId;

	public ResourceNode(TreeElement content, String groupId) {
		this.content = content;
		this.groupId = groupId;
	}

	/**
	 * The node's stored info: the node itself.
	 */
	public ResourceNode getInfo() {
		return this;
	}

	public String getId() {
		return content.getUuid().toString();
	}

	public String getParentId() {
		return content.getParentUuid() == null ? null : content.getParentUuid().toString();
	}

	public void setParentId(String parentId) {
		content.setParentUuid(parentId == null ? null : UUID.fromString(parentId));
	}

	public boolean isFolder() {
		return content.isFolder();
	}

	public String getGroupId() {
		return groupId;
	}

	public UUID getUuid() {
		return content.getUuid();
	}

	public UUID getParentUuid() {
		return content.getParentUuid();
	}

	@Override
	public NodeContent getContent() {
		return content;
	}

	@Override
	public String getName() {
		return content.getName();
	}
}
