package t3.utils.mongo.execution;

/**
 * A failure while an export writes its output.
 */
public class ExportException extends RuntimeException {

	public ExportException(Throwable cause) {
		super(cause);
	}
}
