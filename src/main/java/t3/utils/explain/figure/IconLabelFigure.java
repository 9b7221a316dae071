/*
 * Stacks children top to bottom for a plan node: an icon chosen by node class, the node type, and
 * later a wrapped display-name label. offset holds the next free y coordinate and each added child
 * advances it by its own height, so children appear in the order they are added. Setting the width
 * lays the children out again.
 */
package t3.utils.explain.figure;

import org.eclipse.swt.graphics.GC;

import t3.utils.BinarySubtypes;
import t3.utils.explain.PlanNode;
import t3.utils.explain.visual.DiagramNode;
import t3.utils.explain.diagram.RenderContext;
import t3.utils.explain.diagram.cells.IconLabelCell;
import t3.utils.explain.diagram.view.CompositeFeatureSet;
import t3.utils.explain.diagram.view.FigureRenderContext;
import t3.utils.explain.plan.model.nodes.IndexNode;
import t3.utils.explain.plan.model.nodes.TableNode;

public class IconLabelFigure extends IconLabelCell implements CompositeFeatureSet {

	public IconLabelFigure(DiagramNode owner) {
		super(owner);
	}
	
	/**
	 * Running y position for the next child, starting at 0.
	 */
	int offset = 0;

	
	@Override
	public void paint(GC gc) {
		paintChildren(gc);
	}
	
	@Override
	public void setPlanNode(PlanNode planNode) {
		super.setPlanNode(planNode);
		
		setFeature(planNode.getHint());
		
		// basic icon
		IconFigure iconFigure = addIcon(iconPath(getPlanNode()));
		iconFigure.setY(offset);
		offset += iconFigure.getHeight();
		
		// node type
		GroupNode typeLine = addText(getPlanNode().getType());
		typeLine.setY(offset);
		offset += typeLine.getHeight();
	}

	public void addLabel(int xAvailableSpace, int yAvailableSpace) {
		// For example, xAvailableSpace 200 with unitSize 10 allows 16 characters per line.
		int maxCharactersPerLine = xAvailableSpace / getUnitSize() - 4;
		GroupNode labelFigure = addText(BinarySubtypes.wrapText(getPlanNode().getDisplayName(), maxCharactersPerLine));
		labelFigure.setY(offset);
		offset += labelFigure.getHeight();
		
		// The available width becomes the figure's minimum width.
		setMinWidth(xAvailableSpace);
	}
	
	@Override
	public void setWidth(int w) {
		super.setWidth(w);
		layoutChildren();
	}

	@Override
	public void prepare(RenderContext context) {
		prepareFigure((FigureRenderContext) context);
	}
	
	private static String iconPath(PlanNode node) {
		// Only TableNode and IndexNode have icons; any other node class throws
		// IllegalArgumentException.
		if (node instanceof TableNode) return "t3/explain/icons/table.png";
		else if (node instanceof IndexNode) return "t3/explain/icons/index.png";

		else throw new IllegalArgumentException(String.format("no icon for %s", node.getClass().getSimpleName()));
	}

}
