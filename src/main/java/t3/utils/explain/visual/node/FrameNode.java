package t3.utils.explain.visual.node;

/**
 * A kind of diagram node: a box of a collection or an index.
 */
public interface FrameNode {
}
