package t3.common.oidc;

/**
 * Success or failure result. The getters cast, so check isSuccess or isFailure first, or a
 * ClassCastException follows.
 */
public abstract class Result {

	Result() {}

	public boolean isSuccess() {
		return this instanceof Success;
	}

	public boolean isFailure() {
		return this instanceof Failure;
	}

	public Object getError() {
		return ((Failure) this).getValue();
	}

	public Object getValue() {
		return ((Success) this).getValue();
	}
}
