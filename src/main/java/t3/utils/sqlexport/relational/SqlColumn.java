package t3.utils.sqlexport.relational;

import java.util.List;

import t3.utils.document.FieldType;

/**
 * A column of a table: the field path it is read from (relative to the table's element; empty for the value of
 * an array of plain values), its BSON type and its SQL type.
 */
public class SqlColumn {

	private final String name;
	private final List<String> path;
	private final FieldType type;
	private String sqlType;

	public SqlColumn(String name, List<String> path, FieldType type) {
		this.name = name;
		this.path = path;
		this.type = type;
	}

	public String getName() {
		return name;
	}

	public List<String> getPath() {
		return path;
	}

	public FieldType getType() {
		return type;
	}

	public String getSqlType() {
		return sqlType;
	}

	void setSqlType(String sqlType) {
		this.sqlType = sqlType;
	}
}
