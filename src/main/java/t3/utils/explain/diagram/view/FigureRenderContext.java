package t3.utils.explain.diagram.view;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.widgets.Display;

import t3.utils.explain.diagram.RenderContext;

/**
 * The render context of figures: their font, the unit size (the font's average character width)
 * that sizes them, and the palette: 0 background, 1 lines, 2 text, 3 frames, 4 errors.
 */
public class FigureRenderContext extends RenderContext {

	private final Font font;
	private final int unitSize;
	private final Color[] palette;

	public FigureRenderContext(Display display, Color background, Font font) {
		super(display, background);
		this.font = font;
		GC gc = new GC(display);
		try {
			gc.setFont(font);
			unitSize = Math.max(1, (int) Math.round(gc.getFontMetrics().getAverageCharacterWidth()));
		} finally {
			gc.dispose();
		}
		palette = new Color[] { background, display.getSystemColor(SWT.COLOR_DARK_GRAY),
				display.getSystemColor(SWT.COLOR_BLACK), display.getSystemColor(SWT.COLOR_GRAY),
				display.getSystemColor(SWT.COLOR_DARK_RED) };
	}

	public Font getFont() {
		return font;
	}

	public int getUnitSize() {
		return unitSize;
	}

	public Color getPaletteColor(int index) {
		return palette[index];
	}
}
