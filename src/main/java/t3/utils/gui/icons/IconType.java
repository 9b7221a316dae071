package t3.utils.gui.icons;

/**
 * The menu icons of the plan view.
 */
public enum IconType {
	Info, DocumentView
}
