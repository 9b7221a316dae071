package t3.utils;

/**
 * Thrown when a sync is cancelled: its thread was interrupted.
 */
public class DocumentNode extends RuntimeException {

	public DocumentNode() {
		super("Cancelled");
	}
}
