/*
 * Turns a RelationalModel into SQL for the dialect of the model's type mapping, quoting every name
 * in that dialect. Each statement is wrapped in an ExportStatement with its table, marked
 * DOCUMENTS for a table with no parent and ARRAY for one with a parent. JdbcExporter runs the
 * drops and creates in open, executes the record INSERTs for each document and runs the deferred
 * foreign keys at close.
 */
package app.utils.sqlexport;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import t3.sqlnosql.SqlFormat;
import t3.sqlnosql.SqlStatement;
import t3.utils.sqlexport.relational.MappedRecord;
import t3.utils.sqlexport.relational.RelationalModel;
import t3.utils.sqlexport.relational.SqlColumn;
import t3.utils.sqlexport.relational.SqlTable;

/**
 * The statements of a relational model in its dialect: DROP (children first), CREATE TABLE (one column a line)
 * with each child's foreign key as its deferred statement, and a record's INSERTs with its values as parameters.
 */
public class SqlStatementPlanner {

	private final RelationalModel model;

	public SqlStatementPlanner(RelationalModel model) {
		this.model = model;
	}

	private SqlFormat format() {
		// Read on each call rather than stored, so the planner always follows the model's current
		// type mapping.
		return model.getSettings().getTypeMapping().getFormat();
	}

	private String names(List<SqlColumn> columns) {
		return columns.stream().map(c -> format().quote(c.getName())).collect(Collectors.joining(", "));
	}

	private ExportStatement statement(SqlTable table, String sql, List<Object> parameters, SqlStatement deferred, Map columnIndexes) {
		return new ExportStatement(table.getParent() == null ? EditTarget.DOCUMENTS : EditTarget.ARRAY,
				new SqlStatement(format(), sql, parameters), deferred, table, columnIndexes);
	}

	public List<ExportStatement> createDropStatements(boolean cascade) {
		List<ExportStatement> rv = new ArrayList<>();
		for (SqlTable table : model.getTables()) {
			// Adding at index 0 reverses the model's table order, so later tables are dropped
			// first; IF EXISTS keeps a first run from failing.
			rv.add(0, statement(table, "DROP TABLE IF EXISTS " + format().quote(table.getName()) + (cascade ? " CASCADE" : ""),
					List.of(), null, Map.of()));
		}
		return rv;
	}

	public List<ExportStatement> createTableStatements() {
		List<ExportStatement> rv = new ArrayList<>();
		for (SqlTable table : model.getTables()) {
			StringBuilder sql = new StringBuilder("CREATE TABLE " + format().quote(table.getName()) + " (\n");
			Map<SqlColumn, Integer> columnIndexes = new HashMap<>();
			for (SqlColumn column : table.getColumns()) {
				// Column positions count from 1 in column order, e.g. columns _id and name get 1
				// and 2.
				columnIndexes.put(column, columnIndexes.size() + 1);
				// Every column line ends with a comma, which the PRIMARY KEY line below makes
				// valid.
				sql.append("  ").append(format().quote(column.getName())).append(' ').append(column.getSqlType()).append(",\n");
			}
			sql.append("  PRIMARY KEY (").append(names(table.getKeyColumns())).append(")\n)");
			SqlStatement deferred = null;
			SqlTable parent = table.getParent();
			if (parent != null) {
				deferred = new SqlStatement(format(), "ALTER TABLE " + format().quote(table.getName()) + " ADD CONSTRAINT "
						+ format().quote("fk_" + table.getName()) + " FOREIGN KEY ("
						+ names(table.getKeyColumns().subList(0, parent.getKeyColumns().size())) + ") REFERENCES "
						+ format().quote(parent.getName()) + " (" + names(parent.getKeyColumns()) + ")", List.of());
			}
			rv.add(statement(table, sql.toString(), List.of(), deferred, columnIndexes));
		}
		return rv;
	}

	/** None: the keys are part of the tables and the foreign keys are deferred. */
	public List<ExportStatement> createTrailingStatements() {
		return List.of();
	}

	public List<ExportStatement> createRecordStatements(MappedRecord record) {
		List<ExportStatement> rv = new ArrayList<>();
		for (MappedRecord.Row row : record.getRows()) {
			List<SqlColumn> columns = row.table().getColumns();
			String sql = "INSERT INTO " + format().quote(row.table().getName()) + " (" + names(columns) + ") VALUES ("
					+ String.join(", ", java.util.Collections.nCopies(columns.size(), "?")) + ")";
			rv.add(statement(row.table(), sql, row.values(), null, Map.of()));
		}
		return rv;
	}
}
