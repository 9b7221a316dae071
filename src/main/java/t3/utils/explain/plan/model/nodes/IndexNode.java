/*
 * Turns an index that a stage reads into a plan node labelled "Index", whose text names the
 * index's key pattern.
 */
package t3.utils.explain.plan.model.nodes;

import t3.utils.explain.PlanNode;
import t3.utils.explain.PlanStage;

/**
 * The index that a stage walks.
 */
public class IndexNode extends PlanNode {

	public IndexNode(PlanStage stage, String indexName, String keyPattern) {
		super(stage, "Index", indexName, "The index " + indexName + " on the keys " + keyPattern + ", whose keys the scan reads.");
	}
}
