/*
 * A diagram node marked as a ViewNode whose preparation goes to prepareFigure, so it accepts only
 * a FigureRenderContext and fails with a ClassCastException on any other.
 */
package t3.utils.explain.visual.view.figure;

import t3.utils.explain.diagram.RenderContext;
import t3.utils.explain.diagram.view.FigureRenderContext;
import t3.utils.explain.visual.DiagramNode;
import t3.utils.explain.visual.node.ViewNode;

/**
 * A view of other nodes, painted together.
 */
public class ViewFigure extends DiagramNode implements ViewNode {

	public ViewFigure(DiagramNode owner) {
		super(owner);
	}

	@Override
	protected void prepare(RenderContext context) {
		prepareFigure((FigureRenderContext) context);
	}
}
