/*
 * Copies text to the clipboard of the display that SwtHelper.getDisplay returns.
 */
package t3.utils;

import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;

import t3.utils.swt.SwtHelper;

/**
 * The system clipboard.
 */
public class ClipboardUtil {

	public static void copyText(String text) {
		Clipboard clipboard = new Clipboard(SwtHelper.getDisplay());
		try {
			clipboard.setContents(new Object[] { text }, new Transfer[] { TextTransfer.getInstance() });
		} finally {
			// This runs in finally, so a failed setContents still frees the clipboard.
			clipboard.dispose();
		}
	}
}
