package t3.utils;

/**
 * Receives an error with a title and a message for the user.
 */
@FunctionalInterface
public interface ErrorHandler {

	void accept(String title, String message, Throwable error);
}
