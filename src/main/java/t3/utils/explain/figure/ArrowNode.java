package t3.utils.explain.figure;

/**
 * A kind of diagram node: a caption, such as a duration.
 */
public interface ArrowNode {
}
