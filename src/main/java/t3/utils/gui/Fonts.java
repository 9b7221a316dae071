/*
 * Caches one bold copy of the display's system font for each FontId, rebuilding it when it is
 * missing or disposed.
 */
package t3.utils.gui;

import java.util.EnumMap;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.widgets.Display;

/**
 * Shared fonts, made once from the system font and disposed with the display.
 */
public class Fonts {

	private static final Map<FontId, Font> FONTS = new EnumMap<>(FontId.class);

	public static synchronized Font get(FontId id, Display display) {
		Font font = FONTS.get(id);
		if (font == null || font.isDisposed()) {
			FontData[] data = display.getSystemFont().getFontData();
			for (FontData fd : data) {
				fd.setStyle(SWT.BOLD);
			}
			font = new Font(display, data);
			FONTS.put(id, font);
			// Each font made here is registered to be disposed when the display is disposed.
			display.disposeExec(FONTS.get(id)::dispose);
		}
		return font;
	}
}
