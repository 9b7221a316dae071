package t3.utils.plan.view;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.widgets.Display;

/**
 * Something that can be drawn into an image of its size, on its background colour.
 */
public interface ImageSource {

	int getWidth();

	int getHeight();

	Color getBackgroundColor();

	Display getDisplay();

	void paint(GC gc);
}
