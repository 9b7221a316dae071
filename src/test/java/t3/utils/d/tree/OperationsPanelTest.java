package t3.utils.d.tree;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.eclipse.jface.viewers.StyledString;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import t3.dataman.gui.DataManApp;
import t3.dataman.gui.MainWindow;
import t3.utils.gui.dialogs.StatusDialog;
import t3.utils.operations.Operation;
import t3.utils.operations.OperationCallback;
import t3.utils.operations.OperationStatus;
import t3.utils.operations.ProgressStyle;
import t3.utils.settings.ShortcutChangeNotifier;
import utils.docsview.LogLevel;

class OperationsPanelTest {

	@Test
	void operationsShowLiveAndAreCancelledRemovedCopiedAndLogged(@TempDir Path home) {
		System.setProperty(ShortcutChangeNotifier.FILE_PROPERTY, home.resolve("settings.properties").toString());
		Display display = Display.getDefault();
		MainWindow window = DataManApp.start(display);
		OperationCallback callback = window.getOperationCallback();
		OperationTreeView view = window.getOperationTree();
		Tree tree = (Tree) view.getChildren()[0];
		AtomicInteger idle = new AtomicInteger();
		view.addIdleListener(idle::incrementAndGet);
		List<Throwable> errors = new ArrayList<>();

		Operation job = callback.newOperation().title("Export").description("2 units").cancellable(true)
				.onError(errors::add).start();
		Operation unit1 = callback.newOperation().parent(job).label(new StyledString("Unit 1"))
				.styles(ProgressStyle.NO_DONE_MESSAGE_IN_DESCRIPTION, ProgressStyle.ADD_PROGRESS_AT_END).start();
		Operation unit2 = callback.newOperation().parent(job).label(new StyledString("Unit 2")).steps("Read", "Write")
				.start();
		unit1.setProgress(3, 5);
		assertEquals("Export - 2 units running...", tree.getItem(0).getText());
		assertEquals("Unit 1 3/5", tree.getItem(0).getItem(0).getText());
		assertEquals("Read running...", tree.getItem(0).getItem(1).getItem(0).getText());
		unit2.nextStep();
		assertEquals("Write running...", tree.getItem(0).getItem(1).getItem(1).getText());

		unit1.log("wrote 5 rows", LogLevel.NORMAL);
		unit1.finish();
		assertEquals("Unit 1 ", tree.getItem(0).getItem(0).getText());
		Operation queued = callback.newOperation().title("Queued").create();
		assertEquals("Queued pending", tree.getItem(0).getText());

		// The shortcut cancels the selected pending operation, then the callback cancels the job and its running unit.
		tree.setSelection(tree.getItem(0));
		Event delete = new Event();
		delete.keyCode = SWT.DEL;
		tree.notifyListeners(SWT.KeyDown, delete);
		assertEquals(OperationStatus.ERROR, queued.getStatus());
		assertEquals(0, idle.get());
		callback.cancel(job);
		assertEquals("Cancelled", errors.get(0).getMessage());
		assertEquals(OperationStatus.ERROR, unit2.getStatus());
		assertEquals(OperationStatus.DONE, unit1.getStatus());
		assertTrue(idle.get() > 0);
		assertTrue(tree.getItem(1).getText().endsWith("cancelled, 1 of 2 done, 1 failed"), tree.getItem(1).getText());

		view.copyAllText();
		String all = (String) new Clipboard(display).getContents(TextTransfer.getInstance());
		assertEquals(6, all.lines().count(), all);
		assertTrue(all.contains("Unit 1 \nUnit 2 cancelled\nRead\nWrite\n"), all);

		tree.setSelection(tree.getItem(1));
		tree.getMenu().notifyListeners(SWT.Show, new Event());
		List<String> entries = new ArrayList<>();
		for (MenuItem item : tree.getMenu().getItems()) {
			entries.add(item.getText());
		}
		assertEquals(List.of("Co&py", "Copy &All", "&Remove", "", "Show status log..."), entries);

		// The status log: the job's entries and its units', as a warning since one unit finished.
		String[] dialog = new String[2];
		view.showStatusLog(job);
		for (Shell shell : display.getShells()) {
			if (shell.getData() instanceof StatusDialog status) {
				dialog[0] = shell.getText();
				dialog[1] = labels(shell);
				status.close();
			}
		}
		assertEquals("Status Log", dialog[0]);
		assertTrue(dialog[1].contains("WARNING  Cancelled") && dialog[1].contains("NORMAL  wrote 5 rows"), dialog[1]);

		// A finished unit removed on its own leaves its job's row.
		callback.remove(unit1);
		assertEquals(1, tree.getItem(1).getItemCount());
		callback.remove(job);
		assertEquals(1, tree.getItemCount());
		assertFalse(job.getChildren().isEmpty());
		tree.setSelection(tree.getItem(0));
		window.getOperationModel().getSelectedOperation().ifPresent(op -> assertEquals(queued, op));
		view.clear();
		assertTrue(view.isTreeEmpty());
		MainWindow.getShell().dispose();
	}

	private static String labels(Composite composite) {
		StringBuilder text = new StringBuilder();
		for (Control child : composite.getChildren()) {
			text.append(child instanceof Label label ? label.getText() : child instanceof Composite inner ? labels(inner) : "");
		}
		return text.toString();
	}
}
