package t3.utils.shell;

/**
 * A command that the shell could not run.
 */
public class ShellExecutionException extends Exception {

	public ShellExecutionException(String message) {
		super(message);
	}
}
