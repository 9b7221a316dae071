/*
 * Immutable holder for the parameters of one authorization redirect. Build it from empty(), where
 * all four are null, and chain the with* methods. Each one returns a fresh instance with one field
 * replaced and the other three copied.
 */
package t3.common.oidc;

/**
 * Holds the redirect parameters for the OIDC auth flow.
 */
public class CallbackResult {
	private final String code; 
	private final String state;
	private final String error;
	private final String errorDescription;

	public CallbackResult withCode(String code) {
		return new CallbackResult(code, this.error, this.errorDescription, this.state);
	}

	public CallbackResult withError(String error) {
		return new CallbackResult(this.code, error, this.errorDescription, this.state);
	}

	public CallbackResult withErrorDescription(String errorDescription) {
		return new CallbackResult(this.code, this.error, errorDescription, this.state);
	}

	public CallbackResult withState(String state) {
		return new CallbackResult(this.code, this.error, this.errorDescription, state);
	}

	public static CallbackResult empty() {
	    return new CallbackResult(null, null, null, null);
	}

	/**
	 * The parameter order is code, error, errorDescription, state, which differs from the field
	 * order. Any new wither must pass its arguments in this order.
	 */
	private CallbackResult(String code, String error, String errorDescription, String state) {
		this.code = code;
		this.error = error;
		this.errorDescription = errorDescription;
		this.state = state;
	}

	// Accessors

	public String getCode() {
		return code;
	}

	public String getError() {
		return error;
	}

	public String getErrorDescription() {
		return errorDescription;
	}

	public String getState() {
		return state;
	}
}
