/*
 * Keeps the text of a duration label, empty until setValue formats a value.
 */
package t3.utils.explain.diagram.cells;

import t3.utils.explain.figure.ArrowNode;
import t3.utils.explain.visual.DiagramNode;

/**
 * A one-line label of a duration in milliseconds.
 */
public abstract class CaptionCell extends DiagramNode implements ArrowNode {

	private String text = "";

	protected CaptionCell(DiagramNode owner) {
		super(owner);
	}

	public void setValue(long value) {
		// Grouped by the default locale, so 1234 gives "1,234 ms" in English locales.
		text = String.format("%,d ms", value);
	}

	public String getText() {
		return text;
	}
}
