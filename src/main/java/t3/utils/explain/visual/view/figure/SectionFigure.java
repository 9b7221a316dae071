package t3.utils.explain.visual.view.figure;

import t3.utils.explain.diagram.RenderContext;
import t3.utils.explain.diagram.view.FigureRenderContext;
import t3.utils.explain.visual.Node2;
import t3.utils.plan.view.SectionNode;

/**
 * The section of one plan stage: its box, and its inputs with their arrows.
 */
public class SectionFigure extends Node2 implements SectionNode {

	public SectionFigure(Node2 owner) {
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
