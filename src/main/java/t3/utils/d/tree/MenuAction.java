package t3.utils.d.tree;

/**
 * A context-menu entry of the operations tree.
 */
class MenuAction {
	final String name;
	final Runnable action;
	final boolean enabled;

	MenuAction(String name, Runnable action, boolean enabled) {
		this.name = name;
		this.action = action;
		this.enabled = enabled;
	}
}
