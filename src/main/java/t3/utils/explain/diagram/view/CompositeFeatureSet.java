package t3.utils.explain.diagram.view;

/**
 * A figure made of stacked children, with a gap around them.
 */
public interface CompositeFeatureSet extends FeatureSet {

	int getUnitSize();

	default int getGap() {
		return getUnitSize();
	}
}
