package t3.utils.plan.view;

import org.eclipse.swt.widgets.Composite;

import t3.utils.explain.visual.DocumentNode;
import t3.utils.explain.visual.FigureContext;
import t3.utils.explain.visual.FigureFactory;
import t3.utils.explain.visual.ImageLayerBase;
import t3.utils.explain.visual.Layer;
import t3.utils.explain.visual.Node2;
import t3.utils.explain.visual.NodeLayer;
import t3.utils.explain.figure.ArrowNode;
import t3.utils.explain.visual.node.FrameNode;
import t3.utils.explain.figure.GroupNode;
import t3.utils.explain.visual.node.ImageNode;
import t3.utils.explain.visual.node.RectNode;
import t3.utils.plan.view.SectionNode;
import t3.utils.explain.figure.TextLayer;
import t3.utils.explain.visual.node.TextNode;
import t3.utils.explain.visual.node.ViewNode;
import t3.utils.explain.figure.ArrowFigure;
import t3.utils.explain.figure.CaptionFigure;
import t3.utils.explain.figure.DurationFigure;
import t3.utils.explain.visual.view.figure.GroupFigure;
import t3.utils.explain.figure.IconLabelFigure;
import t3.utils.explain.visual.view.figure.SectionFigure;
import t3.utils.explain.figure.TextFigure;
import t3.utils.explain.visual.view.figure.TextLayerFigure;
import t3.utils.explain.visual.view.figure.ViewFigure;

/**
 * Figure factory for the plan view. Every element is built through a new* method that passes it to
 * register(), so objects asked for by the base factory and objects built directly are registered
 * the same way.
 */
public class ExplainFactory extends FigureFactory {

	public ExplainFactory(FigureContext context) {
		super(context);
	}

	public ExplainCanvas newCanvas(Composite parent) {
		return register(new ExplainCanvas(parent));
	}

	public ImageLayer newImageLayer() {
		return register(new ImageLayer());
	}

	public SectionLayer newSectionLayer() {
		return register(new SectionLayer());
	}

	public QueryResultLayer newNodeLayer() {
		return register(new QueryResultLayer());
	}

	public ArrowFigure newRectNode(Node2 parent) {
		return register(new ArrowFigure(parent));
	}

	public TextFigure newImageNode(Node2 parent) {
		return register(new TextFigure(parent));
	}

	public CaptionFigure newArrowNode(Node2 parent) {
		return register(new CaptionFigure(parent));
	}

	public ViewFigure newViewFactory(Node2 parent) {
		return register(new ViewFigure(parent));
	}

	public IconLabelFigure newFrameNode(Node2 parent) {
		return register(new IconLabelFigure(parent));
	}

	public GroupFigure newGroupNode(Node2 parent) {
		return register(new GroupFigure(parent));
	}

	public SectionFigure newSectionNode(Node2 parent) {
		return register(new SectionFigure(parent));
	}

	public DurationFigure newTextNode(Node2 parent) {
		return register(new DurationFigure(parent));
	}

	public TextLayerFigure newTextLayer(Node2 parent) {
		return register(new TextLayerFigure(parent));
	}

	/**
	 * Each create* override only forwards to a new* builder. The pairing follows the return type,
	 * not the name: createRectNode returns the ArrowFigure made by newRectNode.
	 */
	@Override
	public TextLayer createTextLayer(Node2 parent) {
		return newTextLayer(parent);
	}

	@Override
	public TextNode createTextNode(Node2 parent) {
		return newTextNode(parent);
	}

	@Override
	public SectionNode createSectionNode(Node2 parent) {
		return newSectionNode(parent);
	}

	@Override
	public GroupNode createGroupNode(Node2 parent) {
		return newGroupNode(parent);
	}

	@Override
	public FrameNode createFrameNode(Node2 parent) {
		return newFrameNode(parent);
	}

	@Override
	public ViewNode createViewNode(Node2 parent) {
		return newViewFactory(parent);
	}

	@Override
	public ArrowNode createArrowNode(Node2 parent) {
		return newArrowNode(parent);
	}

	@Override
	public ImageNode createImageNode(Node2 parent) {
		return newImageNode(parent);
	}

	@Override
	public RectNode createRectNode(Node2 parent) {
		return newRectNode(parent);
	}

	/**
	 * ImageLayer.prepare casts the context's root layer to SectionLayer, so a layer serving as
	 * root must stay of that type.
	 */
	@Override
	public Layer createLayer() {
		return newSectionLayer();
	}

	@Override
	public ImageLayerBase createImageLayer() {
		return newImageLayer();
	}

	@Override
	public NodeLayer createNodeLayer() {
		return newNodeLayer();
	}

	/**
	 * ImageLayer casts getDocumentNode() back to ExplainCanvas, so the document node must be an
	 * ExplainCanvas.
	 */
	@Override
	public DocumentNode createDocumentNode(Composite parent) {
		return newCanvas(parent);
	}
}
