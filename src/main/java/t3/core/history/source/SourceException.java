package t3.core.history.source;

/**
 * The Collection History could not be read.
 */
public class SourceException extends Exception {

	public SourceException(Throwable cause) {
		super(cause.getMessage(), cause);
	}
}
