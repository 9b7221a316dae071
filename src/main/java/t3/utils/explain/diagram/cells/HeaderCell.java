package t3.utils.explain.diagram.cells;

import t3.utils.explain.ParseResult;
import t3.utils.explain.visual.DiagramNode;
import t3.utils.explain.visual.node.TextNode;

/**
 * The header of a query result: its status and total time.
 */
public abstract class HeaderCell extends DiagramNode implements TextNode {

	protected HeaderCell(DiagramNode owner) {
		super(owner);
	}

	public ParseResult getResult() {
		return getContext().getParseResult();
	}

	public long getDuration() {
		return getResult().getDuration();
	}
}
