package t3.sqlnosql;

import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.HexFormat;
import java.util.List;

/**
 * One SQL statement: its text with a '?' for each parameter, and the parameters. A database target sends both
 * over JDBC; a script gets the text with the values written in as literals of the dialect.
 */
public class SqlStatement {

	private final SqlFormat format;
	private final String sql;
	private final List<Object> parameters;

	public SqlStatement(SqlFormat format, String sql, List<Object> parameters) {
		this.format = format;
		this.sql = sql;
		this.parameters = parameters;
	}

	public String getSql() {
		return sql;
	}

	public List<Object> getParameters() {
		return parameters;
	}

	/** The statement as script text, ending in ';'. */
	public String toSqlString() {
		StringBuilder script = new StringBuilder();
		int parameterIndex = 0;
		for (char c : sql.toCharArray()) {
			script.append(c == '?' ? literal(parameters.get(parameterIndex++)) : String.valueOf(c));
		}
		return script.append(';').toString();
	}

	private String literal(Object value) {
		if (value == null) {
			return "NULL";
		}
		if (value instanceof Number || value instanceof Boolean) {
			return value.toString().toUpperCase();
		}
		if (value instanceof byte[] bytes) {
			String hex = HexFormat.of().formatHex(bytes);
			return format == SqlFormat.MYSQL ? "X'" + hex + "'" : "'\\x" + hex + "'";
		}
		if (value instanceof Date date) {
			return "'" + DateTimeFormatter.ofPattern("uuuu-MM-dd HH:mm:ss.SSS").withZone(ZoneOffset.UTC).format(date.toInstant()) + "'";
		}
		String text = value.toString();
		if (format == SqlFormat.MYSQL) {
			text = text.replace("\\", "\\\\");
		}
		return "'" + text.replace("'", "''") + "'";
	}
}
