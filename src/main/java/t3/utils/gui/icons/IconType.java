package t3.utils.gui.icons;

/**
 * The menu icons of the plan view and the operations panel.
 */
public enum IconType {
	Info, DocumentView, Copy
}
