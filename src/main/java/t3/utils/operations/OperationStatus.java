package t3.utils.operations;

/**
 * Where an operation stands: created but not started, running, finished, or failed (a cancelled operation has
 * failed).
 */
public enum OperationStatus {
	PENDING, RUNNING, DONE, ERROR
}
