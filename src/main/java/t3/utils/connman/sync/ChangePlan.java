package t3.utils.connman.sync;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import t3.model.Group;
import t3.utils.connman.TreeElement;

/**
 * Per group, the changed elements now under its folder and those that left it.
 */
class ChangePlan {
	final Map<Group, List<TreeElement>> ownByGroup = new HashMap<>();
	final Map<Group, List<TreeElement>> removedByGroup = new HashMap<>();

	ChangePlan(ResourceTreeManager manager) {
	}
}
