/*
 * Builds a header from children: a status icon chosen by whether the result has errors, a text
 * line beneath it and, when a duration is known, a duration label right-aligned below the text.
 * Painting draws only these children.
 */
package t3.utils.explain.figure;

import org.eclipse.swt.graphics.GC;

import t3.utils.explain.visual.EditTarget;
import t3.utils.explain.visual.DiagramNode;
import t3.utils.explain.diagram.RenderContext;
import t3.utils.explain.diagram.cells.HeaderCell;
import t3.utils.explain.diagram.view.CompositeFeatureSet;
import t3.utils.explain.diagram.view.FigureRenderContext;

public class DurationFigure extends HeaderCell implements CompositeFeatureSet {
	
	private CaptionFigure durationLabel = null;
	
	public DurationFigure(DiagramNode owner) {
		super(owner);
	}
	
	public void setText(String text) {
		IconFigure dbIcon = addIcon(getResult().hasErrors() ? "t3/explain/icons/table_error.png" : "t3/explain/icons/table_valid.png");
		GroupNode textLine = addText(text);
		textLine.setY(dbIcon.getBottom());

		long duration = getDuration();
		// With a negative duration no label is added and durationLabel stays null, which also
		// keeps the default gap.
		if (duration >= 0) {
			durationLabel = addDuration(duration);
			durationLabel.setY(textLine.getBottom()+getUnitSize()/2);
			durationLabel.setFeature(new EditTarget("Total request duration", String.format("The entire query took %d millisecond(s) to run", duration)));
		}

		setMinWidth(10);
		
		placeDurationLabel();
	}
	
	@Override
	public int getGap() {
		return durationLabel == null ? CompositeFeatureSet.super.getGap() :  getUnitSize()/2;
	}
	
	private void placeDurationLabel() {
		// Right-aligns the label one unit from the right edge: width 200, label width 50 and unit
		// 10 give x 140.
		if (durationLabel != null) durationLabel.setX(getWidth()-durationLabel.getWidth()-getUnitSize());
	}

	@Override
	public void paint(GC gc) {
		paintChildren(gc);
	}

	@Override
	protected void prepare(RenderContext context) {
		prepareFigure((FigureRenderContext) context);
	}

}
