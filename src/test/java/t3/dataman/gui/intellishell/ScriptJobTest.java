/*
 * Runs scripts through the dialog opened from the Tools menu against a MongoStub server and checks
 * the operations they produce: messages in the dialog, one output file per unit, a warning instead
 * of a second job when the same script is still running, a syntax error failing its unit, and
 * cancellation. A listener on the window's operation callback keeps each top-level operation in
 * jobs, so jobs.get(n) is the n-th job started, and removing an operation drops it again. run
 * schedules the filling of the dialog on a display timer before it selects the menu item, so the
 * filling happens while the dialog is open.
 */
package t3.dataman.gui.intellishell;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.mongo.MongoStub;
import t3.dataman.gui.DataManApp;
import t3.dataman.gui.MainWindow;
import t3.git.GitStore;
import t3.utils.connman.ConnectionManager;
import t3.utils.connman.ConnectionOptions;
import t3.utils.connman.hosts.ServerAddress;
import t3.utils.gui.dialogs.StatusDialog;
import t3.utils.operations.Operation;
import t3.utils.operations.OperationCallback;
import t3.utils.operations.OperationListener;
import t3.utils.operations.OperationStatus;
import t3.utils.settings.ShortcutChangeNotifier;
import utils.docsview.LogLevel;

/**
 * Tools > Run IntelliShell Script... against the mongo stand-in, through the mongosh of scripts/install-mongosh.sh.
 */
class ScriptJobTest {

	final Display display = Display.getDefault();
	/**
	 * Written by the operation listener and read by the test; units never enter it, only their
	 * parent jobs.
	 */
	final List<Operation> jobs = new CopyOnWriteArrayList<>();

	@Test
	void scriptJobsRunUnitsIntoFilesFailOnSyntaxErrorsWarnOnConflictAndCancel(@TempDir Path home) throws Exception {
		System.setProperty(ShortcutChangeNotifier.FILE_PROPERTY, home.resolve("settings.properties").toString());
		MongoStub stub = MongoStub.start(0);
		try {
			ConnectionOptions options = new ConnectionOptions();
			options.setName("jobs");
			options.setHosts(List.of(new ServerAddress("127.0.0.1", stub.getPort())));
			// staging is a named folder and gitRoot an unnamed folder used as the root of the git
			// store; shared is only written into the store's directory.
			ConnectionOptions staging = new ConnectionOptions(), gitRoot = new ConnectionOptions(), shared = new ConnectionOptions();
			staging.setName("Staging");
			staging.setFolder(true);
			gitRoot.setFolder(true);
			shared.setName("shared");
			// Only the plain connection and the Staging folder go into storage; the dialog is
			// later expected to list shared but not Staging.
			ConnectionManager.getInstance().getStorage().addConnections(List.of(options, staging));
			ConnectionManager.getInstance().getStorage().writeToFile(List.of(shared), home.resolve("connections"));
			GitStore store = new GitStore(home, gitRoot);
			// The git store is registered and the git feature is switched on before the app
			// starts, so its connection shared can show up in the dialog.
			ConnectionManager.getInstance().getResourceTree().getGitConnections().put(store, store.getConnections());
			ShortcutChangeNotifier.getInstance().put("feature.GIT_INTEGRATION", "true");
			MainWindow window = DataManApp.start(display);
			OperationCallback callback = window.getOperationCallback();
			callback.addListener(new OperationListener() {
				public void addOperation(Operation operation) {
					// Units are children of a job and have a parent, so only jobs are recorded.
					if (operation.getParent() == null)
						jobs.add(operation);
				}

				public void removeOperation(Operation operation) {
					jobs.remove(operation);
				}

				public void updateOperation(Operation operation) {
				}
			});
			Path out = home.resolve("out");

			List<String> items = new CopyOnWriteArrayList<>();
			run(dialog -> {
				items.addAll(List.of(dialog.connectionCombo.getItems()));
				// print's arguments run across lines, so each unit's output is expected to hold
				// its database name and count on one line, such as "a 1".
				dialog.scriptField.setText("db.items.insertOne({n: 1})\nprint(db.getName(),\n  db.items.countDocuments())");
				// An empty label means the script passed the syntax check.
				assertEquals("", dialog.checkLabel.getText());
				dialog.databaseField.setText("a");
				dialog.addUnit();
				dialog.folderField.setText(" ");
				// A blank output folder is refused with a message and the dialog stays open for
				// the next steps; the later okPressed from run is the valid press.
				dialog.okPressed();
				assertEquals("Choose an output folder.", dialog.checkLabel.getText());
				dialog.folderField.setText(out.toString());
				dialog.databaseField.setText("b");
				dialog.addUnit();
				// Each unit writes to folder/connection_unitNumber-database/output.txt: the first
				// unit on database a gives jobs_1-a, the second on b gives jobs_2-b.
				assertEquals(out.resolve("jobs_1-a/output.txt") + "\n" + out.resolve("jobs_2-b/output.txt"), dialog.pathsLabel.getText());
			});
			assertTrue(items.contains("shared") && !items.contains("Staging"), items.toString());
			Operation job = jobs.get(0);
			// The same script again while it runs: a warning, no second job.
			run(dialog -> {
				dialog.scriptField.setText("db.items.insertOne({n: 1})\nprint(db.getName(),\n  db.items.countDocuments())");
				dialog.addUnit();
			});
			// The duplicate script did not start a second job.
			assertEquals(1, jobs.size());
			waitFor(() -> warning() != null);
			assertEquals("IntelliShell Script", warning().getText());
			// Disposed so the dialog does not stay open for the rest of the test.
			warning().dispose();
			waitFor(job::isFinished);
			assertEquals(OperationStatus.DONE, job.getStatus());
			String first = Files.readString(out.resolve("jobs_1-a/output.txt"));
			// One insert into a's items, then print gives "a 1".
			assertTrue(first.contains("acknowledged: true") && first.contains("\na 1\n"), first);
			assertTrue(Files.readString(out.resolve("jobs_2-b/output.txt")).contains("\nb 1\n"));
			assertEquals(out.resolve("jobs_2-b/output.txt"), job.getChildren().get(1).getOutputPath());
			assertEquals("2 of 2 done", job.getChildrenSummary());

			run(dialog -> {
				dialog.scriptField.setText("db.items.find({n: 1}");
				// The script is 20 characters long and lacks its closing parenthesis; the error is
				// reported at position 20, at its end.
				assertTrue(dialog.checkLabel.getText().startsWith("The script cannot be run as it contains the following error:\n\nError at line 1, position 20: "), dialog.checkLabel.getText());
				// The unit is added anyway; it is expected to fail when the job runs instead of
				// being blocked in the dialog.
				dialog.addUnit();
			});
			Operation failed = jobs.get(1);
			waitFor(failed::isFinished);
			Operation unit = failed.getChildren().get(0);
			assertEquals(OperationStatus.ERROR, unit.getStatus());
			// The summary holds only the first line of the error message.
			assertEquals("failed: The script cannot be run as it contains the following error:", unit.getSummary());
			assertTrue(unit.reportText(LogLevel.NORMAL).contains("ERROR  Failed with error : The script cannot be run"), unit.reportText(LogLevel.NORMAL));
			assertNull(unit.getOutputPath());

			run(dialog -> {
				// The sleep keeps the unit running long enough to be cancelled.
				dialog.scriptField.setText("sleep(60000)");
				dialog.addUnit();
			});
			Operation cancelled = jobs.get(2);
			// Cancelling waits until the job has a unit, so there is a running child to stop.
			waitFor(() -> !cancelled.getChildren().isEmpty());
			callback.cancel(cancelled);
			assertEquals("cancelled", cancelled.getSummary());
			// Waits until every thread whose name starts with IntelliShellScriptService has ended,
			// so the unit's final status is read only after the background work stopped.
			waitFor(() -> !Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().startsWith("IntelliShellScriptService")));
			assertEquals(OperationStatus.ERROR, cancelled.getChildren().get(0).getStatus());
			callback.remove(cancelled);
			// Removing the cancelled job fires removeOperation, leaving the two earlier jobs.
			assertEquals(2, jobs.size());
			MainWindow.getShell().dispose();
		} finally {
			// The connection manager and the settings are singletons; resetting them keeps the git
			// connections and the feature flag out of later tests.
			ConnectionManager.getInstance().getResourceTree().getGitConnections().clear();
			ShortcutChangeNotifier.getInstance().put("feature.GIT_INTEGRATION", null);
			stub.stop();
		}
	}

	/**
	 * Opens the dialog from the Tools menu, fills it and presses Run.
	 */
	void run(Consumer<RunScriptDialog> fill) {
		// The timer fires 200 ms later; it finds the dialog through each shell's data, fills it
		// and presses Run.
		display.timerExec(200, () -> {
			for (Shell shell : display.getShells()) {
				if (shell.getData() instanceof RunScriptDialog dialog) {
					fill.accept(dialog);
					dialog.okPressed();
				}
			}
		});
		// Menu bar item 1 is the Tools menu; its item 0 opens the dialog.
		Menu tools = MainWindow.getInstance().getMenuBar().getItem(1).getMenu();
		tools.getItem(0).notifyListeners(SWT.Selection, null);
	}

	/**
	 * Returns the first shell whose data is a StatusDialog, or null while none is open.
	 */
	Shell warning() {
		for (Shell shell : display.getShells()) {
			if (shell.getData() instanceof StatusDialog) {
				return shell;
			}
		}
		return null;
	}

	void waitFor(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 60_000;
		while (!condition.getAsBoolean()) {
			// Fails after 60 seconds; while no event is pending the loop sleeps 20 ms before
			// checking again.
			assertTrue(System.currentTimeMillis() < end, "timed out");
			if (!display.readAndDispatch()) {
				Thread.sleep(20);
			}
		}
	}
}
