package t3.utils.y.d;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

import t3.dataman.gui.MainWindow;
import t3.utils.gui.dialogs.StatusDialog;
import t3.utils.gui.dialogs.StatusSeverity;
import t3.utils.operations.Operation;
import t3.utils.swt.SwtHelper;
import utils.docsview.LogLevel;

/**
 * The scripts whose jobs run now, by script id, and the warning when a script is started twice.
 */
public class RunningScripts {

	private static final RunningScripts INSTANCE = new RunningScripts();

	private final Set<Object> running = ConcurrentHashMap.newKeySet();

	public static RunningScripts getInstance() {
		return INSTANCE;
	}

	/**
	 * Marks the script as running; false when it already runs.
	 */
	public boolean tryStart(Object scriptId) {
		return running.add(scriptId);
	}

	public void finish(Object scriptId) {
		running.remove(scriptId);
	}

	/**
	 * Warns on the window of the control that the supplier gives.
	 */
	public void showWarning(String title, String message, Supplier<?> anchor) {
		Control control = (Control) anchor.get();
		SwtHelper.runOnDisplay(control, () -> warn(control.getShell(), title, message));
	}

	/**
	 * Puts the warning into the operation's log and warns on the main window.
	 */
	public void showWarning(String title, String message, Operation anchor) {
		anchor.log(message, LogLevel.WARNING);
		SwtHelper.runOnDisplay(MainWindow.getShell(), () -> warn(MainWindow.getShell(), title, message));
	}

	private static void warn(Shell shell, String title, String message) {
		new StatusDialog(shell, title, message, StatusDialog.options().severity(StatusSeverity.WARNING)).open();
	}
}
