package t3.model.cache;

import t3.model.ResourceNode;

/**
 * The content of resource nodes. The stores load it with the nodes, so a node without content has none to give.
 */
public enum ResourceContentCache {
	INSTANCE;

	/**
	 * The node when its content is there, else null.
	 */
	public ResourceNode ensureResourceContentIsCached(ResourceNode node) {
		return node.getContent() != null ? node : null;
	}
}
