/*
 * Starts the main window with its settings in a temporary file, checks the title, and checks that
 * the last File item is Exit. It then fires that item's Selection and expects the window to be
 * disposed.
 */
package t3.dataman.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import t3.utils.settings.ShortcutChangeNotifier;

class MainWindowTest {

	@Test
	void opensWithMenuBarAndClosesThroughFileExit(@TempDir Path home) {
		System.setProperty(ShortcutChangeNotifier.FILE_PROPERTY, home.resolve("settings.properties").toString());
		Display display = Display.getDefault();
		MainWindow window = DataManApp.start(display);
		assertEquals("Nimbus Desk", MainWindow.getShell().getText());
		Menu file = window.getMenuBar().getItem(0).getMenu();
		MenuItem exit = file.getItem(file.getItemCount() - 1);
		assertEquals("E&xit", exit.getText());
		// The event is sent directly, so the window is already disposed when this call returns.
		exit.notifyListeners(SWT.Selection, null);
		assertTrue(window.isDisposed());
	}
}
