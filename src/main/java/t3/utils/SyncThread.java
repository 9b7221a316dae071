package t3.utils;

/**
 * A named background thread that does not keep the program alive.
 */
public class SyncThread extends Thread {

	public SyncThread(Runnable runnable, String name) {
		super(runnable, name);
		setDaemon(true);
	}
}
