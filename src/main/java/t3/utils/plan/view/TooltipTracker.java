/*
 * Sets the canvas tooltip from the EditTarget text of the node under the pointer and drops the
 * hover highlight when the pointer leaves.
 */
package t3.utils.plan.view;

import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseTrackAdapter;
import org.eclipse.swt.widgets.Composite;

import t3.utils.explain.visual.EditTarget;
import t3.utils.explain.visual.FeatureSet;
import t3.utils.explain.visual.DiagramNode;

class TooltipTracker extends MouseTrackAdapter {
	final Composite hostComposite;
	final ExplainCanvas canvas;

	TooltipTracker(ExplainCanvas canvas, Composite hostComposite) {
		this.canvas = canvas;
		this.hostComposite = hostComposite;
	}

	@Override
	public void mouseHover(MouseEvent e) {
		DiagramNode hit;
		String text = null;
		// Uses the innermost hit node, not its Hoverable ancestor; a null text clears any earlier
		// tooltip.
		if ((hit = canvas.hitTest(e.x, e.y)) != null) {
			FeatureSet featureSet = hit.getFeature();
			if (featureSet instanceof EditTarget) {
				text = ((EditTarget)featureSet).getText();
			}
		}
		hostComposite.setToolTipText(text);
		super.mouseHover(e);
	}

	public void mouseExit(MouseEvent e) {
		// Removes the highlight so it does not stay behind after the pointer leaves.
		canvas.clearHover();
	}
}
