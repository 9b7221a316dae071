package t3.utils.swt;

import org.bson.Document;
import org.bson.json.JsonMode;
import org.bson.json.JsonWriterSettings;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Widget;

/**
 * Static SWT utilities.
 */
public class SwtHelper {

	/**
	 * True for a null or disposed widget.
	 */
	public static boolean isDisposed(Widget widget) {
		return widget == null || widget.isDisposed();
	}

	/**
	 * Runs the runnable on the widget's display thread: at once when called there, else later. Nothing runs once
	 * the widget is disposed.
	 */
	public static void runOnDisplay(Widget widget, Runnable runnable) {
		if (isDisposed(widget))
			return;
		Display display = widget.getDisplay();
		if (display.getThread() == Thread.currentThread()) {
			runnable.run();
		} else {
			display.asyncExec(() -> {
				if (!isDisposed(widget))
					runnable.run();
			});
		}
	}

	/**
	 * True for a key that types a character, such as a letter, digit, punctuation or space; false for control,
	 * function and navigation keys.
	 */
	public static boolean isPlainKey(int keyCode) {
		return (keyCode & SWT.KEYCODE_BIT) == 0 && Character.isDefined(keyCode) && !Character.isISOControl(keyCode);
	}

	private static Display display;

	/**
	 * The program's display; once it is disposed no other is made.
	 */
	public static synchronized Display getDisplay() {
		if (display == null) {
			display = Display.getDefault();
		}
		return display;
	}

	/**
	 * Runs the action later on the UI thread; does nothing once the display is gone.
	 */
	public static void runAsync(Runnable action) {
		Display display = getDisplay();
		if (!display.isDisposed()) {
			display.asyncExec(action);
		}
	}

	/**
	 * Draws a one-pixel border inside the control's edges, leaving out the sides that are skipped.
	 */
	public static void drawBorder(GC gc, Control control, Color color, boolean skipTop, boolean skipRight,
			boolean skipBottom, boolean skipLeft) {
		Point size = control.getSize();
		gc.setForeground(color);
		if (!skipTop)
			gc.drawLine(0, 0, size.x - 1, 0);
		if (!skipRight)
			gc.drawLine(size.x - 1, 0, size.x - 1, size.y - 1);
		if (!skipBottom)
			gc.drawLine(0, size.y - 1, size.x - 1, size.y - 1);
		if (!skipLeft)
			gc.drawLine(0, 0, 0, size.y - 1);
	}

	/**
	 * Shows a pop-up menu at the mouse pointer.
	 */
	public static void showMenu(Menu menu) {
		menu.setVisible(true);
	}

	/**
	 * Opens a window that shows the document as indented JSON.
	 */
	public static void showDocument(Shell parent, Document document) {
		Shell shell = new Shell(parent, SWT.DIALOG_TRIM | SWT.RESIZE);
		shell.setText("JSON");
		shell.setLayout(new FillLayout());
		Text text = new Text(shell, SWT.MULTI | SWT.READ_ONLY | SWT.H_SCROLL | SWT.V_SCROLL);
		text.setText(document.toJson(JsonWriterSettings.builder().outputMode(JsonMode.RELAXED).indent(true).build()));
		shell.setSize(600, 500);
		shell.open();
	}

	/**
	 * The horizontal size in pixels for a size given at 100% zoom.
	 */
	public static int scaleX(int size) {
		return size * Display.getDefault().getDPI().x / 96;
	}

	/**
	 * The vertical size in pixels for a size given at 100% zoom.
	 */
	public static int scaleY(int size) {
		return size * Display.getDefault().getDPI().y / 96;
	}

	/** Runs the action on the UI thread and waits for it. */
	public static void runOnUiThread(Runnable action) {
		Display display = getDisplay();
		if (display.getThread() == Thread.currentThread()) {
			action.run();
		} else {
			display.syncExec(action);
		}
	}

	/** A click on a link of the text opens its address in the browser. */
	public static void openLinksInBrowser(org.eclipse.swt.widgets.Link link) {
		link.addListener(org.eclipse.swt.SWT.Selection, e -> org.eclipse.swt.program.Program.launch(e.text));
	}
}
