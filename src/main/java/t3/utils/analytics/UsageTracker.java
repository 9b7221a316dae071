package t3.utils.analytics;

import org.pmw.tinylog.Logger;

import com.mongodb.MongoException;

/**
 * Usage tracking. This program sends no analytics anywhere: the events are only written to the log.
 */
public enum UsageTracker {
	INSTANCE;

	public void logFailedReadingServerStatusCharts(MongoException error) {
		Logger.info("Reading the server status charts failed: {} (code {})", error.getMessage(), error.getCode());
	}
}
