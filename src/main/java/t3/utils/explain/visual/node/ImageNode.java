package t3.utils.explain.visual.node;

/**
 * A kind of diagram node: a one-line text, such as a count.
 */
public interface ImageNode {
}
