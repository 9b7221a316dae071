package t3.utils.explain.diagram;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Display;

/**
 * What a render pass draws on: the display and the background colour.
 */
public class RenderContext {

	private final Display display;
	private final Color background;

	public RenderContext(Display display, Color background) {
		this.display = display;
		this.background = background;
	}

	public Display getDisplay() {
		return display;
	}

	public Color getBackground() {
		return background;
	}
}
