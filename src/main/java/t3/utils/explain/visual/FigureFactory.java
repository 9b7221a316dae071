/*
 * Creates each kind of diagram element through methods that subclasses supply, and ties them to
 * one FigureContext, which the constructor links back to this factory. createDiagram runs the
 * whole pass. It makes the document node and the root layer. A node layer then lays the plan out
 * into the root layer. Last, an image layer prepares, draws each laid-out node and renders.
 */
package t3.utils.explain.visual;

import org.eclipse.swt.widgets.Composite;

import t3.utils.explain.figure.ArrowNode;
import t3.utils.explain.figure.GroupNode;
import t3.utils.explain.figure.TextLayer;
import t3.utils.explain.visual.node.FrameNode;
import t3.utils.explain.visual.node.ImageNode;
import t3.utils.explain.visual.node.RectNode;
import t3.utils.explain.visual.node.TextNode;
import t3.utils.explain.visual.node.ViewNode;
import t3.utils.plan.view.SectionNode;

/**
 * Builds and registers every element of a diagram, and draws the diagram of its context's plan.
 */
public abstract class FigureFactory {

	private final FigureContext context;

	protected FigureFactory(FigureContext context) {
		this.context = context;
		// Nodes reach the factory through their context, as addText and NodeLayer do, so a later
		// factory on the same context replaces this one.
		context.factory = this;
	}

	/**
	 * Ties an element to this factory's diagram.
	 */
	protected <T> T register(T element) {
		// Only these three types get the context; any other element is returned unchanged.
		if (element instanceof DiagramNode node) {
			node.context = context;
		} else if (element instanceof DocumentNode document) {
			document.context = context;
		} else if (element instanceof ImageLayerBase imageLayer) {
			imageLayer.context = context;
		}
		return element;
	}

	/**
	 * Lays the plan out in a new document node on the parent and renders it.
	 */
	public DocumentNode createDiagram(Composite parent) {
		// The order matters: the node layer's render context reads the document node's parent
		// composite, and drawing needs the root layer that build fills.
		context.documentNode = createDocumentNode(parent);
		context.rootLayer = createLayer();
		context.nodeLayer = createNodeLayer();
		context.nodeLayer.build(context.rootLayer);
		ImageLayerBase imageLayer = createImageLayer();
		imageLayer.prepare();
		imageLayer.draw(context.rootLayer.getNodes());
		imageLayer.render();
		return context.documentNode;
	}

	public abstract TextLayer createTextLayer(DiagramNode parent);

	public abstract TextNode createTextNode(DiagramNode parent);

	public abstract SectionNode createSectionNode(DiagramNode parent);

	public abstract GroupNode createGroupNode(DiagramNode parent);

	public abstract FrameNode createFrameNode(DiagramNode parent);

	public abstract ViewNode createViewNode(DiagramNode parent);

	public abstract ArrowNode createArrowNode(DiagramNode parent);

	public abstract ImageNode createImageNode(DiagramNode parent);

	public abstract RectNode createRectNode(DiagramNode parent);

	public abstract Layer createLayer();

	public abstract ImageLayerBase createImageLayer();

	public abstract NodeLayer createNodeLayer();

	public abstract DocumentNode createDocumentNode(Composite parent);
}
