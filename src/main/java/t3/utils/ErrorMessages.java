package t3.utils;

/**
 * The text that tells the user of an error.
 */
public class ErrorMessages {

	/**
	 * The context, when given, then the deepest cause's message (or its class when it has none).
	 */
	public static String format(Object context, Throwable error) {
		Throwable cause = error;
		while (cause.getCause() != null) {
			cause = cause.getCause();
		}
		String message = cause.getMessage() != null ? cause.getMessage() : cause.getClass().getSimpleName();
		return context == null ? message : context + ": " + message;
	}
}
