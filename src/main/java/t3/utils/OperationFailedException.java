package t3.utils;

/**
 * An operation that could not be completed.
 */
public class OperationFailedException extends Exception {

	public OperationFailedException(String message) {
		super(message);
	}
}
