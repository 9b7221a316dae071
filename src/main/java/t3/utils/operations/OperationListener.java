package t3.utils.operations;

/**
 * Told by the task manager when operations start, change and are removed. Calls come from any thread.
 */
public interface OperationListener {

	void addOperation(Operation operation);

	void removeOperation(Operation operation);

	void updateOperation(Operation operation);

	/**
	 * No operation is left in the view that told it.
	 */
	default void onAllFinished() {
	}
}
