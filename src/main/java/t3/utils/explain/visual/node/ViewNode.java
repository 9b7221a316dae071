package t3.utils.explain.visual.node;

/**
 * A kind of diagram node: a view of other nodes.
 */
public interface ViewNode {
}
