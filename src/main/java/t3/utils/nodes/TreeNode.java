package t3.utils.nodes;

/**
 * A node that a stored node becomes when it is opened in the tree.
 */
public interface TreeNode {
}
