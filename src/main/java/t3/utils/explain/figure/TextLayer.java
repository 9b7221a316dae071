package t3.utils.explain.figure;

import t3.utils.explain.PlanNode;
import t3.utils.explain.visual.DiagramNode;

/**
 * The box of one plan stage; its model keeps the stage and so the stage's JSON.
 */
public abstract class TextLayer extends DiagramNode {

	protected TextLayer(DiagramNode owner) {
		super(owner);
	}

	public abstract PlanNode getModel();
}
