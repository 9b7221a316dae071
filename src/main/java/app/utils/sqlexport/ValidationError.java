package app.utils.sqlexport;

/**
 * A problem that keeps an export unit from running.
 */
public record ValidationError(String title, String message) {

	@Override
	public String toString() {
		return title + ": " + message;
	}
}
