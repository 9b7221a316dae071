/*
 * Turns the collection a stage scans into a plan node labelled "Collection", named by its
 * namespace.
 */
package t3.utils.explain.plan.model.nodes;

import t3.utils.explain.PlanNode;
import t3.utils.explain.PlanStage;

/**
 * The collection that a stage scans.
 */
public class TableNode extends PlanNode {

	public TableNode(PlanStage stage, String namespace) {
		super(stage, "Collection", namespace, "The collection " + namespace + ", whose documents the scan reads one by one.");
	}
}
