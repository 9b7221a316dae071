package t3.utils.nodes;

import java.util.HashMap;
import java.util.Map;

/**
 * A node kept as a map of properties, which {@link #createNode(TreeContext)} turns into a live node. The property
 * "version" tells which properties a node of this type carries.
 */
public abstract class StoredNode {

	private final Map<String, Object> properties;

	protected StoredNode() {
		this(new HashMap<>());
	}

	protected StoredNode(Map init) {
		properties = new HashMap<>(init);
	}

	public abstract int getLevel();

	public abstract String getType();

	public abstract TreeNode createNode(TreeContext context);

	public Object getProperty(String name) {
		return properties.get(name);
	}

	public int getVersion() {
		Object version = properties.get("version");
		return version instanceof Number ? ((Number) version).intValue() : 0;
	}

	@Override
	public String toString() {
		Object name = properties.get("name");
		return name == null ? getType() : name.toString();
	}
}
