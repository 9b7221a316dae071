package t3.utils.explain.visual.node;

/**
 * A kind of diagram node: a result header.
 */
public interface TextNode {
}
