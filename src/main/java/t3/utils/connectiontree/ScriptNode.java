/*
 * Tree node for one stored function, identified only by its name.
 */
package t3.utils.connectiontree;

import t3.utils.connectiontree.groups.GroupNode;

/**
 * A stored JavaScript function.
 */
public class ScriptNode extends ChildNode {

	public ScriptNode(String name, GroupNode parent) {
		super(name, parent);
	}
}
