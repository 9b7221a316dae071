package t3.utils.explain.visual.view.figure;

import t3.utils.explain.diagram.RenderContext;
import t3.utils.explain.diagram.view.FigureRenderContext;
import t3.utils.explain.visual.DiagramNode;
import t3.utils.plan.view.SectionNode;

/**
 * The section of one plan stage: its box, and its inputs with their arrows.
 */
public class SectionFigure extends DiagramNode implements SectionNode {

	public SectionFigure(DiagramNode owner) {
		super(owner);
	}

	@Override
	public boolean isContainer() {
		return true;
	}

	@Override
	protected void prepare(RenderContext context) {
		prepareFigure((FigureRenderContext) context);
	}
}
