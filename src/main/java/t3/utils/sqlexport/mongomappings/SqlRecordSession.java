/*
 * Counts the rows built for each table during one export run. MongoSchemaMapping.addRows calls
 * countRow once per row. getTableStatistics returns the counts in the order their tables first
 * appeared.
 */
package t3.utils.sqlexport.mongomappings;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

import t3.utils.sqlexport.relational.SqlTable;
import t3.utils.sqlexport.relational.TableStatistics;

/**
 * The state of one export run: the rows mapped per table.
 */
public class SqlRecordSession {

	private final String title;
	private final Map<SqlTable, TableStatistics> tableStatistics = new LinkedHashMap<>();

	public SqlRecordSession(String title, File jobFile, Map extra) {
		this.title = title;
	}

	public String getTitle() {
		return title;
	}

	public Map<SqlTable, TableStatistics> getTableStatistics() {
		return tableStatistics;
	}

	void countRow(SqlTable table) {
		// A table's entry is created when its first row is counted.
		tableStatistics.computeIfAbsent(table, t -> new TableStatistics()).getRecordCount().increment();
	}

	public void close() {
	}
}
