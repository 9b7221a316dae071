/*
 * Copies text to the clipboard of SWT's default display.
 */
package t3.utils;

import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.widgets.Display;

/**
 * Puts text on the system clipboard.
 */
public class ClipboardHelper {

	public static void copy(String text) {
		Clipboard clipboard = new Clipboard(Display.getDefault());
		try {
			clipboard.setContents(new Object[] { text }, new Transfer[] { TextTransfer.getInstance() });
		} finally {
			// This runs in finally, so the clipboard handle is freed even when setContents throws.
			clipboard.dispose();
		}
	}
}
