package t3.utils.explain.visual;

/**
 * A hint attached to a diagram node.
 */
public interface FeatureSet {
}
