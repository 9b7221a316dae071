package t3.utils.explain.visual.node;

/**
 * A kind of diagram node: an arrow.
 */
public interface RectNode {
}
