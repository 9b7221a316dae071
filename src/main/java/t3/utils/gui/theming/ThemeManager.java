package t3.utils.gui.theming;

/**
 * Knows whether a colour theme is in force. No theme is set up in this program, so the parts use
 * their own colours.
 */
public class ThemeManager {

	public static final ThemeManager INSTANCE = new ThemeManager();

	public boolean isActive() {
		return false;
	}

	public boolean isDarkTheme() {
		return isActive();
	}
}
