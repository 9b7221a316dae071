/*
 * Rebinds File > Exit in KeyboardShortcutsDialog and checks that the menu accelerator and the
 * settings file follow. It then checks that storing an empty map brings the defaults back. The
 * dialog opens without blocking, so the test drives its filter, tree and key field directly, and
 * okPressed applies the change.
 */
package t3.dataman.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.TreeItem;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import t3.utils.shortcut.KeyBindingIds;
import t3.utils.shortcut.ShortcutRegistry;
import t3.utils.settings.ShortcutChangeNotifier;

class KeyboardShortcutsDialogTest {

	@Test
	void shortcutReboundInTheDialogChangesTheMenuAndIsSaved(@TempDir Path home) throws Exception {
		System.setProperty(ShortcutChangeNotifier.FILE_PROPERTY, home.resolve("settings.properties").toString());
		MainWindow window = DataManApp.start(Display.getDefault());
		Menu file = window.getMenuBar().getItem(0).getMenu();
		MenuItem exit = file.getItem(file.getItemCount() - 1);
		// SWT.MOD1 stands for the platform's main modifier, so the defaults are compared through
		// it, while the new binding below names CTRL.
		assertEquals(SWT.MOD1 | 'Q', exit.getAccelerator());
		assertEquals(SWT.MOD1 | 'N', file.getItem(0).getAccelerator());

		KeyboardShortcutsDialog dialog = new KeyboardShortcutsDialog(MainWindow.getShell());
		dialog.setBlockOnOpen(false);
		dialog.open();
		dialog.filterField.setText("exit");
		// With the filter on exit, the match is the first child at each of three levels.
		TreeItem exitItem = dialog.tree.getItem(0).getItem(0).getItem(0);
		assertEquals(KeyBindingIds.FILE_EXIT, exitItem.getData());
		dialog.tree.setSelection(exitItem);
		Event press = new Event();
		press.keyCode = 'e';
		press.stateMask = SWT.CTRL | SWT.SHIFT;
		dialog.keyField.notifyListeners(SWT.KeyDown, press);
		// A key-down of lower-case e with Ctrl and Shift is shown as Shift+Ctrl+E, and the
		// accelerator stores the upper-case letter.
		assertEquals("Shift+Ctrl+E", exitItem.getText(1));
		dialog.okPressed();

		assertEquals(SWT.CTRL | SWT.SHIFT | 'E', exit.getAccelerator());
		assertTrue(Files.readString(ShortcutChangeNotifier.getInstance().getFile()).contains("FILE_EXIT"));

		// Back to the defaults: the second combination runs through the app-wide table.
		KeyBindingIds.storeKeyCombinations(Map.of());
		assertEquals(SWT.MOD1 | 'Q', exit.getAccelerator());
		// Alt+F4 has no menu item; dispatchKey returns true for a handled key, and the window is
		// then disposed.
		assertTrue(ShortcutRegistry.INSTANCE.getShortcutTable().dispatchKey(SWT.F4, SWT.ALT));
		assertTrue(window.isDisposed());
	}
}
