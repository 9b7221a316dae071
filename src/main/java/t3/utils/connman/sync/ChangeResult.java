package t3.utils.connman.sync;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import t3.model.Group;
import t3.model.ResourceNode;
import t3.utils.connman.TreeElement;

/**
 * Per group, what a change saves to it (linked from elsewhere), updates in it and removes from it.
 */
class ChangeResult {
	final Map<Group, List<TreeElement>> linkedByGroup = new HashMap<>();
	final Map<Group, List<ResourceNode>> eligibleByGroup = new HashMap<>();
	final Map<Group, List<ResourceNode>> removedByGroup = new HashMap<>();

	ChangeResult(ResourceTreeManager manager) {
	}
}
