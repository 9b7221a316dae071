package t3.common.oidc;

/**
 * Represents the outcome of an operation, either success or failure.
 */
public class Outcome {

	private boolean success;
	private Throwable error;
	
	
	/**
	 * Each constructor sets only one field: an error outcome reports isSuccess false, and a
	 * boolean outcome has no error.
	 */
	public Outcome(Throwable error) {
		this.error = error;
	}
	
	public Outcome(boolean success) {
		this.success = success;
	}
	
	/**
	 * @return the success
	 */
	public boolean isSuccess() {
		return success;
	}
	/**
	 * @return the error
	 */
	public Throwable getError() {
		return error;
	}

	public boolean hasError() {
		return error != null;
	}
}
