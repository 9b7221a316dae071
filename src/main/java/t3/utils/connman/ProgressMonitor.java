package t3.utils.connman;

/**
 * Receives the steps of a long task, such as starting a shell.
 */
public interface ProgressMonitor {

	void beginTask(String name);

	void beginSubTask(String name);

	void endTask(String name, boolean successful, boolean cancelled);
}
