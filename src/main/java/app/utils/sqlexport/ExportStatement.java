/*
 * Read-only holder for one statement produced by the planner, along with an optional deferred
 * statement, the table the statement targets and, for table creation, each column's line offset
 * inside the statement text. SqlScriptExporter writes the main statement, queues the deferred one
 * for the end of the script, and uses the table key and offsets to track script lines.
 */
package app.utils.sqlexport;

import java.util.Map;

import t3.sqlnosql.SqlStatement;

public class ExportStatement {

    /**
     * Mapping type.
     */
    private EditTarget mappingType;

    private t3.utils.sqlexport.relational.SqlTable tableKey;

    private Map columnIndexes;

    /**
     * The generated statement for this mapping type.
     */
    private SqlStatement statement;

    /**
     * An optional deferred statement, collected for later execution.
     */
    private SqlStatement deferredStatement;

    /**
     * The argument order differs from the field order: both statements come before the table key
     * and the column offsets.
     */
    public ExportStatement(EditTarget mappingType, SqlStatement statement, SqlStatement deferredStatement, t3.utils.sqlexport.relational.SqlTable tableKey, Map columnIndexes) {
        this.mappingType = mappingType;
        this.tableKey = tableKey;
        this.statement = statement;
        this.columnIndexes = columnIndexes;
        this.deferredStatement = deferredStatement;
    }

    public EditTarget getMappingType() {
        return mappingType;
    }

    public t3.utils.sqlexport.relational.SqlTable getTableKey() {
        return tableKey;
    }

    public SqlStatement getStatement() {
        return statement;
    }

    public SqlStatement getDeferredStatement() {
        return deferredStatement;
    }

    public Map getColumnIndexes() {
        return columnIndexes;
    }
}
