package t3.utils.explain.visual;

/**
 * A hint with an explanation, shown by "What's this?".
 */
public interface InfoFeature extends FeatureSet {

	String getTitle();

	String getText();
}
