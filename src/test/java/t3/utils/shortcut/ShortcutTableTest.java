/*
 * Exercises keyboard shortcuts on real SWT widgets: a key press dispatched to a bound action
 * guarded by a condition, tool tips that follow stored key combinations, text search over binding
 * ids, and key events turned into platform-formatted accelerators. Each test gets a fresh Shell
 * and a settings file in its own temporary directory, set before the shell is created, so
 * combinations stored by one test are written to that test's file.
 */
package t3.utils.shortcut;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.swt.widgets.Tree;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import t3.utils.settings.ShortcutChangeNotifier;

class ShortcutTableTest {

	private Shell shell;

	@BeforeEach
	void openShell(@TempDir Path home) {
		System.setProperty(ShortcutChangeNotifier.FILE_PROPERTY, home.resolve("settings.properties").toString());
		shell = new Shell(Display.getDefault());
	}

	@AfterEach
	void closeShell() {
		shell.dispose();
	}

	/**
	 * Builds a key-down event with doit true, so a test can see whether a listener consumed it by
	 * clearing doit.
	 */
	private static Event keyDown(int keyCode, int stateMask) {
		Event event = new Event();
		event.keyCode = keyCode;
		event.stateMask = stateMask;
		event.doit = true;
		return event;
	}

	@Test
	void keyPressRunsTheBoundActionOnlyWhenItsConditionHolds() {
		Tree tree = new Tree(shell, SWT.NONE);
		AtomicBoolean enabled = new AtomicBoolean();
		AtomicInteger removed = new AtomicInteger();
		ShortcutTable table = new ShortcutTable();
		// The removal runs only while enabled is true, and the condition is read at each key
		// press, not when the binding is made.
		table.bindDefinition(KeyBindingIds.GENERAL_REMOVE_ITEM).enabledIf(enabled::get).bindRunnable(removed::incrementAndGet);
		ShortcutListeners.install(tree, table);

		Event press = keyDown(SWT.DEL, 0);
		// With the condition false, Delete runs nothing and doit stays true, leaving the key to
		// the widget.
		tree.notifyListeners(SWT.KeyDown, press);
		assertEquals(0, removed.get());
		assertTrue(press.doit);

		enabled.set(true);
		press = keyDown(SWT.DEL, 0);
		tree.notifyListeners(SWT.KeyDown, press);
		assertEquals(1, removed.get());
		// A handled key has doit cleared so the widget does not process it as well.
		assertFalse(press.doit);
		// Ctrl+Delete has no binding, so dispatchKey reports it as unhandled with false.
		assertFalse(table.dispatchKey(SWT.DEL, SWT.CTRL));
	}

	@Test
	void toolTipNamesTheCurrentShortcutAndFollowsTheSettings() {
		ToolItem item = new ToolItem(new ToolBar(shell, SWT.NONE), SWT.PUSH);
		// FILE_EXIT's default combination is Ctrl+Q, shown in parentheses after the label.
		AcceleratorSupport.bindToolTipText(item, "Exit", KeyBindingIds.FILE_EXIT, "");
		assertEquals("Exit (Ctrl+Q)", item.getToolTipText());
		// Storing an empty list for FILE_EXIT removes its shortcut and the tool tip updates
		// without rebinding; storing an empty map below restores the default.
		KeyBindingIds.storeKeyCombinations(Map.of(KeyBindingIds.FILE_EXIT, List.of()));
		assertEquals("Exit", item.getToolTipText());
		KeyBindingIds.storeKeyCombinations(Map.of());
		assertEquals("Exit (Ctrl+Q)", item.getToolTipText());
	}

	@Test
	void filterMatchesDescriptionsAndCategoryPaths() {
		List<KeyBindingIds> all = List.of(KeyBindingIds.values());
		// Matching ignores case: EXIT finds FILE_EXIT and no other id.
		assertEquals(List.of(KeyBindingIds.FILE_EXIT), ShortcutSearch.filterByText(all, "EXIT"));
		// main menu matches a category path rather than a description, so a main menu entry
		// matches and the general remove item does not.
		List<KeyBindingIds> mainMenu = ShortcutSearch.filterByText(all, "main menu");
		assertTrue(mainMenu.contains(KeyBindingIds.ACCOUNT_LOG_IN));
		assertFalse(mainMenu.contains(KeyBindingIds.GENERAL_REMOVE_ITEM));
	}

	@Test
	void keyStrokeIsCapturedWithoutShiftsCharacterAndFormattedForThePlatform() {
		// With Ctrl held the event carries control character 5 rather than 'e', and the capture
		// must not use it.
		Event press = keyDown('e', SWT.CTRL | SWT.SHIFT);
		press.character = 5;
		press.widget = shell;
		KeyAccelerator stroke = KeyAccelerator.fromEvent(new KeyEvent(press));
		// Shift is kept as a modifier and the key is stored upper-case, which formats as
		// Shift+Ctrl+E.
		assertEquals(KeyAccelerator.of(SWT.CTRL | SWT.SHIFT, 'E'), stroke);
		assertEquals("Shift+Ctrl+E", stroke.formatAccelerator());

		// A press of the Ctrl key alone yields an accelerator without a key code.
		press = keyDown(SWT.CTRL, 0);
		press.widget = shell;
		assertFalse(KeyAccelerator.fromEvent(new KeyEvent(press)).hasKeyCode());
	}
}
