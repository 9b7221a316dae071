package t3.utils.explain.visual;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Composite;

import t3.utils.explain.PlanNode;
import t3.utils.explain.PlanStage;
import t3.utils.explain.diagram.RenderContext;
import t3.utils.explain.diagram.view.FigureRenderContext;
import t3.utils.explain.figure.ArrowFigure;
import t3.utils.explain.figure.DurationFigure;
import t3.utils.explain.figure.GroupNode;
import t3.utils.explain.figure.IconLabelFigure;
import t3.utils.explain.figure.TextFigure;
import t3.utils.explain.visual.view.figure.SectionFigure;
import t3.utils.explain.visual.view.figure.TextLayerFigure;
import t3.utils.gui.theming.Theme;
import t3.utils.gui.theming.ThemeManager;

/**
 * Lays a plan out into a layer, through the figures its factory makes. The data runs from right
 * to left: each stage's inputs stand to its right, with arrows that carry their document counts.
 */
public abstract class NodeLayer extends DiagramNode {

	public abstract void build(Layer target);

	@Override
	public FigureRenderContext getRenderContext() {
		if (super.getRenderContext() == null) {
			Composite host = getContext().getDocumentNode().getParent();
			Color background = ThemeManager.INSTANCE.isActive() ? Theme.getColor("secondary-background")
					: host.getDisplay().getSystemColor(SWT.COLOR_WHITE);
			prepareFigure(new FigureRenderContext(host.getDisplay(), background, host.getFont()));
		}
		return super.getRenderContext();
	}

	@Override
	protected void prepare(RenderContext context) {
		prepareFigure((FigureRenderContext) context);
	}

	public int getMargin() {
		return 2 * getUnitSize();
	}

	public int getSpacing() {
		return getUnitSize();
	}

	@SuppressWarnings("unchecked")
	private <T extends DiagramNode> T create(Object node) {
		T figure = (T) node;
		figure.prepare(getRenderContext());
		return figure;
	}

	private FigureFactory factory() {
		return getContext().getFactory();
	}

	public DurationFigure createHeading(String text) {
		DurationFigure heading = create(factory().createTextNode(this));
		heading.setText(text);
		return heading;
	}

	/**
	 * An arrow whose line grows thicker with the number of documents it carries.
	 */
	public ArrowFigure createArrow(long nDocs, Point2D... points) {
		int lineWidth = Math.min(6, 1 + (int) Math.log10(Math.max(1, nDocs)));
		return createLine(lineWidth, getPaletteColor(1), SWT.LINE_SOLID, points);
	}

	public ArrowFigure createLine(int lineWidth, Color color, int lineStyle, Point2D... points) {
		ArrowFigure line = create(factory().createRectNode(this));
		line.configure(lineWidth, color, lineStyle);
		line.setPoints(points);
		return line;
	}

	public TextFigure createCount(long count) {
		TextFigure text = create(factory().createImageNode(this));
		text.setCount(count);
		return text;
	}

	public GroupNode createBlank(String text) {
		GroupNode blank = create(factory().createGroupNode(this));
		blank.setText(text);
		return blank;
	}

	/**
	 * The stage's box with, to its right, the collection or index it reads and the sections of
	 * its input stages, one below the other.
	 */
	public SectionFigure createSection(PlanStage stage) {
		SectionFigure section = create(factory().createSectionNode(this));
		TextLayerFigure box = section.add((TextLayerFigure) factory().createTextLayer(section));
		box.setModel(stage.getNode());

		int top = section.getY();
		PlanNode source = stage.getSource();
		if (source != null) {
			IconLabelFigure frame = section.add((IconLabelFigure) factory().createFrameNode(section));
			frame.setPlanNode(source);
			frame.addLabel(16 * getUnitSize(), 3 * getUnitSize());
			frame.setY(top);
			boolean index = source.getType().equals("Index");
			long count = index ? stage.getKeysExamined() : stage.getDocsExamined();
			top = connect(section, box, frame, count, true, "%d " + (index ? "index key(s)" : "document(s)") + " examined");
		}
		for (PlanStage input : stage.getInputStages()) {
			SectionFigure inputSection = section.add(createSection(input));
			inputSection.setY(top);
			top = connect(section, box, inputSection, input.getDocumentCount(), top == section.getY(), "%d document(s) passed on");
		}
		return section;
	}

	/**
	 * Places the input right of the box at the given top and draws the arrow from it to the box:
	 * straight for the first input, bent up into the first arrow for the others. Returns the top
	 * of the next input.
	 */
	private int connect(SectionFigure section, DiagramNode box, DiagramNode input, long count, boolean first, String hint) {
		int lineY = input.getY() + getMargin();
		ArrowFigure arrow;
		if (first) {
			arrow = section.add(createArrow(count, new Point2D(length(), 0), new Point2D(0, 0)));
			arrow.setY(lineY - arrow.getHeight() / 2);
			arrow.setX(box.getRight());
		} else {
			int drop = lineY - (box.getY() + getMargin());
			arrow = section.add(createArrow(count, new Point2D(length() - 2 * getSpacing(), drop), new Point2D(0, drop), new Point2D(0, 0)));
			arrow.setY(box.getY() + getMargin());
			arrow.setX(box.getRight() + 2 * getSpacing() - arrow.getHeadSize() / 2);
		}
		input.setX(box.getRight() + length());
		arrow.setFeature(new EditTarget("Documents", String.format(hint, count)));
		if (count >= 0) {
			TextFigure label = section.add(createCount(count));
			label.setX(input.getX() - label.getWidth() - getSpacing());
			label.setY(lineY - label.getHeight() - arrow.getLineWidth());
		}
		return input.getBottom() + 2 * getSpacing();
	}

	private int length() {
		return 10 * getSpacing();
	}
}
