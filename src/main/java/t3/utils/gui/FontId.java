package t3.utils.gui;

/**
 * The fonts that {@link Fonts} hands out.
 */
public enum FontId {
	DIALOG_TITLE_MAIN_FONT
}
