package t3.utils.gui.theming;

import org.eclipse.swt.graphics.Color;

/**
 * The colours of the active theme by key, such as "text" or "secondary-background".
 */
public class Theme {

	/**
	 * The theme's colour, or null without an active theme.
	 */
	public static Color getColor(String key) {
		return null;
	}

	public static Color getColor(String key, Color defaultColor) {
		Color color = getColor(key);
		return color != null ? color : defaultColor;
	}
}
