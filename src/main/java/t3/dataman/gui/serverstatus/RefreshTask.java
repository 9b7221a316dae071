package t3.dataman.gui.serverstatus;

import java.util.TimerTask;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.bson.Document;

/**
 * One tick of the Server Status tab's timer: unless the charts are paused, runs serverStatus on admin on the tab's
 * chart executor and hands the document to the tab. A tick queued behind a slow reading is dropped, since that
 * reading is newer than the tick. (The timer itself keeps the period.)
 */
class RefreshTask extends TimerTask {

	private final ServerStatusChartsTab tab;
	private final AtomicLong lastTimeNano;

	RefreshTask(ServerStatusChartsTab tab, AtomicLong lastTimeNano, int period, TimeUnit timeUnit) {
		this.tab = tab;
		this.lastTimeNano = lastTimeNano;
	}

	@Override
	public void run() {
		if (tab.paused.get() || tab.getConnectionInfo() == null) {
			return;
		}
		long queuedAfter = lastTimeNano.get();
		try {
			tab.chartExecutor.execute(() -> {
				if (lastTimeNano.get() != queuedAfter) {
					return;
				}
				try {
					Document status = tab.getConnectionInfo().getDatabase("admin")
							.runCommand(new Document("serverStatus", 1));
					tab.updateFromDocument(status);
				} catch (RuntimeException e) {
					tab.reportError(e);
				} finally {
					lastTimeNano.set(System.nanoTime());
				}
			});
		} catch (RejectedExecutionException e) {
			// the executor was stopped: the tab is closed or may not read the server status
			cancel();
		}
	}
}
