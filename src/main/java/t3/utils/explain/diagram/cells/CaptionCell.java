package t3.utils.explain.diagram.cells;

import t3.utils.explain.figure.ArrowNode;
import t3.utils.explain.visual.EditTarget;
import t3.utils.explain.visual.Node2;

/**
 * A one-line label of a duration in milliseconds.
 */
public abstract class CaptionCell extends Node2 implements ArrowNode {

	private String text = "";

	protected CaptionCell(Node2 owner) {
		super(owner);
	}

	public void setValue(long value) {
		text = String.format("%,d ms", value);
	}

	public String getText() {
		return text;
	}

	public void setTooltip(EditTarget tooltip) {
		setFeature(tooltip);
	}
}
