package t3.utils.explain.visual;

import t3.utils.explain.ParseResult;

/**
 * The shared state of one diagram: the parsed plan, the factory, the layers and the document node.
 */
public class FigureContext {

	private final ParseResult parseResult;
	FigureFactory factory;
	Layer rootLayer;
	NodeLayer nodeLayer;
	DocumentNode documentNode;

	public FigureContext(ParseResult parseResult) {
		this.parseResult = parseResult;
	}

	public ParseResult getParseResult() {
		return parseResult;
	}

	public FigureFactory getFactory() {
		return factory;
	}

	public Layer getRootLayer() {
		return rootLayer;
	}

	public NodeLayer getNodeLayer() {
		return nodeLayer;
	}

	public DocumentNode getDocumentNode() {
		return documentNode;
	}
}
