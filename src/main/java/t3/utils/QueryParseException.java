package t3.utils;

/**
 * A query or query option that cannot be understood.
 */
public class QueryParseException extends Exception {

	public QueryParseException(String message) {
		super(message);
	}
}
