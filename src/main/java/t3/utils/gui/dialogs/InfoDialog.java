package t3.utils.gui.dialogs;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Shell;

/**
 * A dialog that explains something, with an OK button.
 */
public class InfoDialog extends MessageDialog {

	public InfoDialog(Shell shell, String title, String text) {
		super(shell, title, null, text, MessageDialog.INFORMATION, 0, "OK");
	}
}
