/*
 * Adds one FocusListener to a control and, recursively, to every descendant of a Composite, so
 * focus events anywhere inside a compound widget reach the same listener; the removal method walks
 * the same tree.
 */
package t3.dataman.gui.h.b;

import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

@SuppressWarnings("unused")
public class FocusListeners {

	public static void addFocusListeners(Control control, FocusListener focusListener) {
		control.addFocusListener(focusListener);
		if (control instanceof Composite) {
			// getChildren gives only the children that exist now, so controls created after this
			// call do not get the listener.
			Control[] children = ((Composite)control).getChildren();
			for (Control child : children) {
				addFocusListeners(child, focusListener);
			}
		}
	}

	private static void removeFocusListeners(Control control, FocusListener focusListener) {
		control.removeFocusListener(focusListener);
		if (control instanceof Composite) {
			Control[] children = ((Composite)control).getChildren();
			for (Control child : children) {
				removeFocusListeners(child, focusListener);
			}
		}
	}

}
