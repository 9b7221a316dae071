package t3.dataman.mongodb.app;

import t3.utils.swt.SwtHelper;

/**
 * Runs work on the UI thread and waits for it. What the work throws is thrown to the caller, not on the UI thread.
 */
public class UiRunner {

	public static void runSync(Runnable action) {
		RuntimeException[] error = { null };
		SwtHelper.getDisplay().syncExec(() -> {
			try {
				action.run();
			} catch (RuntimeException e) {
				error[0] = e;
			}
		});
		if (error[0] != null) {
			throw error[0];
		}
	}
}
