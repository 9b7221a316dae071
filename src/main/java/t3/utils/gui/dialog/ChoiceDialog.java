package t3.utils.gui.dialog;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Shell;

/**
 * A question with its own buttons.
 */
public class ChoiceDialog {

	/**
	 * @param kind        a {@link MessageDialog} kind, e.g. {@link MessageDialog#WARNING}
	 * @param prefKey     the setting under which the question is known
	 * @param cancelIndex the answer when the dialog is closed without one
	 * @return the index of the chosen button
	 */
	public static int open(Shell parent, String title, String message, int kind, String prefKey, String[] labels,
			int defaultIndex, int cancelIndex) {
		MessageDialog dialog = new MessageDialog(parent, title, null, message, kind, labels, defaultIndex);
		int answer = dialog.open();
		return answer < 0 ? cancelIndex : answer;
	}
}
