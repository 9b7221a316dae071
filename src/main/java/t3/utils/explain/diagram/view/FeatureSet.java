package t3.utils.explain.diagram.view;

/**
 * A figure: a diagram node that a figure render context prepares and that paints itself.
 */
public interface FeatureSet {
}
