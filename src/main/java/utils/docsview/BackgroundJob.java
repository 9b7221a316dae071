package utils.docsview;

/**
 * Work that runs off the UI thread.
 */
public interface BackgroundJob {

	boolean isCancellable();

	void run();

	void cancel();

	/**
	 * Whether the job runs without showing progress.
	 */
	boolean isSilent();
}
