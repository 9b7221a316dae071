/*
 * Builds the figures, layers and canvas of the plan diagram for the FigureFactory framework. Each
 * new* method creates one concrete object, passes it through register and returns the result; each
 * create* override forwards the framework's generic request to one of them. The pairing follows
 * the return types rather than the names: createTextNode yields a DurationFigure, createImageNode
 * a TextFigure, createArrowNode a CaptionFigure, createRectNode an ArrowFigure and createFrameNode
 * an IconLabelFigure. createLayer, createImageLayer, createNodeLayer and createDocumentNode yield
 * SectionLayer, ImageLayer, QueryResultLayer and ExplainCanvas.
 */
package t3.utils.plan.view;

import org.eclipse.swt.widgets.Composite;

import t3.utils.explain.visual.DocumentNode;
import t3.utils.explain.visual.FigureContext;
import t3.utils.explain.visual.FigureFactory;
import t3.utils.explain.visual.ImageLayerBase;
import t3.utils.explain.visual.Layer;
import t3.utils.explain.visual.DiagramNode;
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

public class ExplainFactory extends FigureFactory {

	public ExplainFactory(FigureContext context) {
		super(context);
	}

	/**
	 * ImageLayer casts the context's document node to ExplainCanvas, which this method supplies
	 * through createDocumentNode.
	 */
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

	public ArrowFigure newRectNode(DiagramNode parent) {
		return register(new ArrowFigure(parent));
	}

	public TextFigure newImageNode(DiagramNode parent) {
		return register(new TextFigure(parent));
	}

	public CaptionFigure newArrowNode(DiagramNode parent) {
		return register(new CaptionFigure(parent));
	}

	public ViewFigure newViewNode(DiagramNode parent) {
		return register(new ViewFigure(parent));
	}

	public IconLabelFigure newFrameNode(DiagramNode parent) {
		return register(new IconLabelFigure(parent));
	}

	public GroupFigure newGroupNode(DiagramNode parent) {
		return register(new GroupFigure(parent));
	}

	public SectionFigure newSectionNode(DiagramNode parent) {
		return register(new SectionFigure(parent));
	}

	public DurationFigure newTextNode(DiagramNode parent) {
		return register(new DurationFigure(parent));
	}

	public TextLayerFigure newTextLayer(DiagramNode parent) {
		return register(new TextLayerFigure(parent));
	}

	@Override
	public TextLayer createTextLayer(DiagramNode parent) {
		return newTextLayer(parent);
	}

	@Override
	public TextNode createTextNode(DiagramNode parent) {
		return newTextNode(parent);
	}

	@Override
	public SectionNode createSectionNode(DiagramNode parent) {
		return newSectionNode(parent);
	}

	@Override
	public GroupNode createGroupNode(DiagramNode parent) {
		return newGroupNode(parent);
	}

	@Override
	public FrameNode createFrameNode(DiagramNode parent) {
		return newFrameNode(parent);
	}

	@Override
	public ViewNode createViewNode(DiagramNode parent) {
		return newViewNode(parent);
	}

	@Override
	public ArrowNode createArrowNode(DiagramNode parent) {
		return newArrowNode(parent);
	}

	@Override
	public ImageNode createImageNode(DiagramNode parent) {
		return newImageNode(parent);
	}

	@Override
	public RectNode createRectNode(DiagramNode parent) {
		return newRectNode(parent);
	}

	/**
	 * Root layer type; ImageLayer.prepare casts the root layer to SectionLayer and fails on any
	 * other kind.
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
		// QueryResultLayer lays out the result heading, arrow, count and root section.
		return newNodeLayer();
	}

	@Override
	public DocumentNode createDocumentNode(Composite parent) {
		return newCanvas(parent);
	}
}
