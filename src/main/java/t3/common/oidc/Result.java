package t3.common.oidc;

/**
 * The subtype is the tag. Each get method throws ClassCastException when called on the other kind.
 */
public abstract class Result {

	Result() {}

	public boolean isSuccess() {
		return this instanceof Success;
	}

	public boolean isFailure() {
		return this instanceof Failure;
	}

	public Object getFailureValue() {
		final Failure failure = (Failure) this;
		return failure.getValue();
	}

	public Object getSuccessValue() {
		final Success success = (Success) this;
		return success.getValue();
	}

	public Object getError() {
		return getFailureValue();
	}

	public Object getValue() {
		return getSuccessValue();
	}
}
