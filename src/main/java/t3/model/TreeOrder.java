package t3.model;

import java.util.Comparator;

/**
 * The display order of resources: folders first, then by name.
 */
public enum TreeOrder {
	INSTANCE;

	public Comparator<? super ResourceNode> getComparator() {
		return Comparator.comparing((ResourceNode node) -> !node.isFolder()).thenComparing(node -> String.valueOf(node.getName()),
				String.CASE_INSENSITIVE_ORDER);
	}
}
