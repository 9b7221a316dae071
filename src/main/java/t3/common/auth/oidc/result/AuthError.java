package t3.common.auth.oidc.result;

/**
 * An error of an OIDC flow or token request; toString gives the message.
 */
public class AuthError {

	private final AuthErrorType type;
	private final String message;

	public AuthError(String message) {
		this(AuthErrorType.GENERIC, message);
	}

	public AuthError(AuthErrorType type, String message) {
		this.type = type;
		this.message = message;
	}

	public AuthErrorType getType() {
		return type;
	}

	public String getMessage() {
		return message;
	}

	@Override
	public String toString() {
		return message;
	}
}
