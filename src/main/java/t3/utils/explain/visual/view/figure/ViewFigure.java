package t3.utils.explain.visual.view.figure;

import t3.utils.explain.diagram.RenderContext;
import t3.utils.explain.diagram.view.FigureRenderContext;
import t3.utils.explain.visual.Node2;
import t3.utils.explain.visual.node.ViewNode;

/**
 * A view of other nodes, painted together.
 */
public class ViewFigure extends Node2 implements ViewNode {

	public ViewFigure(Node2 owner) {
		super(owner);
	}

	@Override
	protected void prepare(RenderContext context) {
		prepareFigure((FigureRenderContext) context);
	}
}
