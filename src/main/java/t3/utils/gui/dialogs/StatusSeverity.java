package t3.utils.gui.dialogs;

/**
 * How serious the message of a status dialog is.
 */
public enum StatusSeverity {
	INFORMATION, WARNING, ERROR
}
