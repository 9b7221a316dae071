package t3.utils.sqlexport.relational;

import t3.sqlnosql.SqlFormat;
import t3.utils.document.FieldType;

/**
 * The SQL column type of each BSON type, per dialect. Types without a column of their own are kept as text.
 */
public class TypeMapping {

	private final SqlFormat format;

	public TypeMapping(SqlFormat format) {
		this.format = format;
	}

	public SqlFormat getFormat() {
		return format;
	}

	/** A key column of text gets a bounded type, as MariaDB keys need one. */
	public String getSqlType(FieldType type, boolean key) {
		boolean mysql = format == SqlFormat.MYSQL;
		return switch (type) {
		case NUMBER_INT -> "INTEGER";
		case NUMBER_LONG -> "BIGINT";
		case DOUBLE -> "DOUBLE PRECISION";
		case NUMBER_DECIMAL -> "DECIMAL(38,10)";
		case BOOLEAN -> "BOOLEAN";
		case DATE -> mysql ? "DATETIME(3)" : "TIMESTAMP(3)";
		case OBJECT_ID -> "VARCHAR(24)";
		case BINARY -> mysql ? "LONGBLOB" : "BYTEA";
		default -> key || !mysql ? (mysql ? "VARCHAR(255)" : "TEXT") : "LONGTEXT";
		};
	}
}
