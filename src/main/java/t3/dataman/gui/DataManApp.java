package t3.dataman.gui;

import org.eclipse.swt.widgets.Display;

import t3.utils.Diagnostics;
import t3.utils.settings.ShortcutChangeNotifier;

/**
 * The program's start: the display, the settings store and the main window, then the event loop.
 */
public class DataManApp {

	public static void main(String[] args) {
		Display.setAppName(Diagnostics.getProductName());
		Display display = new Display();
		MainWindow window = start(display);
		while (!window.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
		ShortcutChangeNotifier.getInstance().save();
		display.dispose();
	}

	/**
	 * Creates and opens the main window on the given display.
	 */
	public static MainWindow start(Display display) {
		ShortcutChangeNotifier.getInstance();
		MainWindow window = new MainWindow(display);
		Application.getInstance().start(window);
		window.open();
		return window;
	}
}
