package t3.sqlnosql;

/**
 * The SQL dialects a script or a database target is written in.
 */
public enum SqlFormat {
	MYSQL("MariaDB/MySQL", '`'), POSTGRESQL("PostgreSQL", '"');

	private final String title;
	private final char quote;

	SqlFormat(String title, char quote) {
		this.title = title;
		this.quote = quote;
	}

	public String getTitle() {
		return title;
	}

	/** The identifier quoted for this dialect. */
	public String quote(String identifier) {
		return quote + identifier.replace(String.valueOf(quote), String.valueOf(quote) + quote) + quote;
	}
}
