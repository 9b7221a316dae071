package t3.utils.plan.view;

import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.widgets.Composite;

/**
 * Opens the canvas's context menu on a right click and a stage's JSON fragment on a double click.
 */
class CanvasMouseListener extends MouseAdapter {
	final ExplainCanvas canvas;
	final Composite hostComposite;

	CanvasMouseListener(ExplainCanvas canvas, Composite hostComposite) {
		this.canvas = canvas;
		this.hostComposite = hostComposite;
	}

	@Override
	public void mouseDown(MouseEvent e) {
		if (e.button == 3) {
			canvas.showContextMenu(e.x, e.y);
		}
	}

	@Override
	public void mouseDoubleClick(MouseEvent e) {
		if (e.button == 1) {
			canvas.openFragment(e.x, e.y);
		}
	}
}
