/*
 * Logs the error with its message as a warning, then shows an error dialog. The exception's
 * message is added below a blank line when there is one.
 */
package t3.utils.gui.dialogs;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Shell;
import org.pmw.tinylog.Logger;

/**
 * Error messages shown to the user.
 */
public class ErrorDialogs {

	/**
	 * Uses "Error" as the title.
	 */
	public static void showError(Shell shell, String message, Throwable error) {
		showError(shell, "Error", message, error);
	}

	public static void showError(Shell shell, String title, String message, Throwable error) {
		Logger.warn(error, message);
		String detail = error == null || error.getMessage() == null ? "" : "\n\n" + error.getMessage();
		MessageDialog.openError(shell, title, message + detail);
	}
}
