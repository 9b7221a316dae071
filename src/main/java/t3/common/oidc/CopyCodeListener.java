/*
 * Push-button listener that copies the owning dialog's code field to the clipboard on every
 * selection.
 */
package t3.common.oidc;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

import t3.utils.ClipboardHelper;

	 class CopyCodeListener extends SelectionAdapter {
	final AuthCodeDialog dialog;
	 

		CopyCodeListener(AuthCodeDialog authCodeDialog) {
			this.dialog = authCodeDialog;
		}


		@Override
		public void widgetSelected(SelectionEvent e) {
			ClipboardHelper.copy(dialog.code);
		}
	}
