/*
 * Makes a new SWT Color from red, green and blue on each call.
 */
package t3.utils.gui;

import org.eclipse.swt.graphics.Color;

/**
 * Colours by value.
 */
public class ColorUtils {

	public static Color rgb(int red, int green, int blue) {
		return new Color(red, green, blue);
	}
}
