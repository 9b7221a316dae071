package t3.dataman.mongodb.app;

import t3.utils.swt.SwtHelper;

/**
 * Runs work on the UI thread and waits for it.
 */
public class UiRunner {

	public static void runSync(Runnable action) {
		SwtHelper.getDisplay().syncExec(action);
	}
}
