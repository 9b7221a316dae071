/*
 * Keeps the text of a count label, empty until setCount formats a count.
 */
package t3.utils.explain.diagram.cells;

import t3.utils.explain.visual.DiagramNode;
import t3.utils.explain.visual.node.ImageNode;

/**
 * A one-line text of a document count.
 */
public abstract class TextCell extends DiagramNode implements ImageNode {

	private String text = "";

	protected TextCell(DiagramNode owner) {
		super(owner);
	}

	public void setCount(long count) {
		// Grouped by the default locale, so 12345 gives "12,345" in English locales.
		text = String.format("%,d", count);
	}

	public String getText() {
		return text;
	}
}
