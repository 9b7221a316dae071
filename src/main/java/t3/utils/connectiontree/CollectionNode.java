/*
 * A database folder item for a collection, carrying time series and clustered flags exactly as
 * passed; being boxed Booleans, either may be null.
 */
package t3.utils.connectiontree;

import t3.utils.connectiontree.groups.GroupNode;

/**
 * A collection of a database.
 */
public class CollectionNode extends ChildNode {

	private final Boolean timeSeries;
	private final Boolean clustered;

	public CollectionNode(String name, GroupNode parent, Boolean timeSeries, Boolean clustered) {
		super(name, parent);
		this.timeSeries = timeSeries;
		this.clustered = clustered;
	}

	public Boolean isTimeSeries() {
		return timeSeries;
	}

	public Boolean isClustered() {
		return clustered;
	}
}
