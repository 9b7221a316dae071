package utils.docsview;

/**
 * Whether a view's actions are available at all, and whether its data may only be looked at.
 */
public interface FeatureSet {

	boolean isEnabled();

	boolean isReadOnly();
}
