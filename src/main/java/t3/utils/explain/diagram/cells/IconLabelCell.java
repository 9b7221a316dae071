package t3.utils.explain.diagram.cells;

import t3.utils.explain.PlanNode;
import t3.utils.explain.visual.DiagramNode;
import t3.utils.explain.visual.node.FrameNode;
import t3.utils.plan.view.Hoverable;

/**
 * The box of a collection or an index that a stage reads.
 */
public abstract class IconLabelCell extends DiagramNode implements FrameNode, Hoverable {

	private PlanNode planNode;

	protected IconLabelCell(DiagramNode owner) {
		super(owner);
	}

	public void setPlanNode(PlanNode planNode) {
		this.planNode = planNode;
	}

	public PlanNode getPlanNode() {
		return planNode;
	}
}
