/*
 * Turns mapped MongoDB documents into a SQL script. open writes optional DROP and CREATE
 * statements and collects deferred statements. processDocument writes each record's statements and
 * keeps running counts. close appends the deferred statements and then closes the writer and
 * record session. Calls must therefore come in order: open, processDocument once per document,
 * then close. With id tracking on, the exporter also records the script line where each table,
 * column and per-record table block starts, exposed through getTrackingData.
 */
package app.utils.sqlexport;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import t3.sqlnosql.SqlStatement;
import t3.utils.document.DocumentNode;
import t3.utils.mongo.execution.ExportException;
import t3.utils.mongo.execution.pipeline.UserAction;
import t3.utils.mongo.execution.pipeline.output.FileScriptWriter;
import t3.utils.mongo.execution.pipeline.output.ScriptWriter;
import t3.utils.sqlexport.mongomappings.DropMode;
import t3.utils.sqlexport.mongomappings.MongoSchemaMapping;
import t3.utils.sqlexport.mongomappings.SqlRecordSession;
import t3.utils.sqlexport.relational.MappedRecord;
import t3.utils.sqlexport.relational.SqlColumn;
import t3.utils.sqlexport.relational.SqlTable;

public class SqlScriptExporter implements ExportContext {

    private final ScriptWriter sink;
    private ScriptLineWriter writer;
    private final MongoSchemaMapping mapping;
    private final boolean trackIds;
    private final boolean refreshMapping;
    private final SqlRecordSession recordSession;
    private final SqlStatementPlanner planner;
    private final List deferredStatements;
    /**
     * The three tracking fields stay null unless trackIds is set; open creates them.
     */
    private Map tableIds;
    private Map columnIds;
    private List rowColumnIds;
    private long recordCount;
    /**
     * Sums only the time spent writing record statements, not mapping or DDL.
     */
    private long elapsedMillis;
    /**
     * Counts record statements only; DDL and deferred statements are not included.
     */
    private long statementCount;
    private long byteCount;
    private final boolean createTables;

    public SqlScriptExporter(String outputPath, MongoSchemaMapping mapping, File jobFile, boolean createTables, Map extra) {
        // File-backed form: no id tracking, and the mapping is refreshed on open.
        this(new FileScriptWriter(outputPath), mapping, false, true, jobFile, createTables, extra);
    }

    public SqlScriptExporter(ScriptWriter scriptWriter, MongoSchemaMapping mapping, boolean trackIds, boolean refreshMapping, File jobFile, boolean createTables, Map extra) {
        sink = scriptWriter;
        this.mapping = mapping;

        planner = new SqlStatementPlanner(mapping.getRelationalModel());

        deferredStatements = new LinkedList();

        this.trackIds = trackIds;
        recordSession = new SqlRecordSession("Export to Script", jobFile, extra);
        recordCount = 0;
        elapsedMillis = 0;
        statementCount = 0;
        byteCount = 0;
        this.refreshMapping = refreshMapping;
        this.createTables = createTables;
    }

    @Override
    public MongoSchemaMapping getMongoSchemaMapping() {
        return mapping;
    }

    @Override
    public ExportStats getStats() {
        return new ExportStats(
                recordCount,
                Duration.ofMillis(elapsedMillis),
                statementCount,
                byteCount);
    }

    @Override
    public SqlRecordSession getRecordSession() {
        return recordSession;
    }

    @Override
    public List getDeferredStatements() {
        return deferredStatements;
    }

    public ScriptTrackingData getTrackingData() {
        // Without id tracking, all three parts are null.
        return new ScriptTrackingData(tableIds, columnIds, rowColumnIds);
    }

    @Override
    public void open() {
        openWriter();

        if (trackIds) {
            tableIds = new HashMap<>();
            columnIds = new HashMap<>();
            rowColumnIds = new ArrayList<>();
        }

        // Refresh the mapping if requested
        if (refreshMapping) {
            mapping.refresh();
        }

        mapping.attachSession(recordSession);
        try {
            DropMode dropMode = mapping.getDropMode();

            // Drops come first; cascade is used only for DROP_CASCADE, and NO_DROP writes none.
            if (createTables) {
                if (!dropMode.equals(DropMode.NO_DROP)) {
                    List<ExportStatement> dropStatements = planner.createDropStatements(dropMode.equals(DropMode.DROP_CASCADE));
                    for (ExportStatement ls : dropStatements) {
                        writer.writeLine(ls.getStatement().toSqlString());
                    }
                }

                List<ExportStatement> statements = planner.createTableStatements();
                for (ExportStatement s : statements) {
                    final String sql = s.getStatement().toSqlString();

                    if (trackIds) {
                        tableIds.put(s.getTableKey(), writer.lineNumber);
                        Map<SqlColumn, Integer> columnIndexes = s.getColumnIndexes();
                        for (SqlColumn curr : columnIndexes.keySet()) {
                            columnIds.put(curr, writer.lineNumber + columnIndexes.get(curr));
                        }
                    }

                    writer.writeLine(sql);

                    SqlStatement deferred = s.getDeferredStatement();
                    if (deferred != null) {
                        // Each deferred statement is inserted at the front, so the list ends in
                        // reverse order. Tables A then B give [B's, A's], and deferred statements
                        // from the trailing pass land ahead of all table ones.
                        deferredStatements.add(0, deferred);
                    }
                }

                // Write the statements of the planner's second pass.
                statements = planner.createTrailingStatements();
                for (ExportStatement s : statements) {
                    final String sql = s.getStatement().toSqlString();
                    writer.writeLine(sql);

                    SqlStatement deferred = s.getDeferredStatement();
                    if (deferred != null) {
                        deferredStatements.add(0, deferred);
                    }
                }
            } else { // !createTables
                // The statements are still generated by the planner, but not written.
                planner.createTableStatements();
                planner.createTrailingStatements();
            }

        } catch (IOException e) {
            throw new ExportException(e);
        }
    }

    private void openWriter() {
        try {
            sink.open();
        } catch (IOException e) {
            throw new ExportException(e);
        }
        writer = new ScriptLineWriter(sink);
    }

    @Override
    public void processDocument(DocumentNode doc, UserAction userAction) {
        try {
            MappedRecord record = mapping.mapDocument(recordSession, doc);

            writer.startRecord();
            // Each record's block starts with a comment line naming the document id.
            writer.writeLine("-- { _id: " + doc.getIdString() + " }");
            List<ExportStatement> stmts = planner.createRecordStatements(record);

            // idMap is a map from table to the line number in the generated script where the
            // first statement for that table has been written.
            Map idMap = null;
            if (trackIds) {
                // Holds one map per record, from table to the script line of its first statement
                // for that record; putIfAbsent keeps the first line when a table gets several
                // statements.
                idMap = new HashMap<>();
            }

            long lStart = System.currentTimeMillis();

            for (ExportStatement stmt : stmts) {
                if (trackIds) {
                    SqlTable table = stmt.getTableKey();

                    if (idMap != null) {
                        idMap.putIfAbsent(table, writer.lineNumber);
                    }
                }

                String txt = stmt.getStatement().toSqlString();
                writer.writeLine(txt);

                statementCount += 1;
                // getBytes uses the platform default charset, so the byte count can differ between
                // environments.
                byteCount += txt.getBytes().length;
            }

            long lEnd = System.currentTimeMillis();
            elapsedMillis += (lEnd - lStart);
            recordCount += 1;

            if (trackIds) {
                // Appended once per record, so index i matches the i-th processed document.
                rowColumnIds.add(idMap);
            }

        } catch (IOException e) {
            throw new ExportException(e);
        }
    }

    @Override
    public void close() {
        try {
            // The deferred statements (the foreign keys) come after all rows; the writer closes next; if that
            // throws, the session is not closed.
            for (Object deferred : deferredStatements) {
                // Written in list order, which is the reverse of the order they were collected in
                // open.
                writer.writeLine(((SqlStatement) deferred).toSqlString());
            }
            writer.close();
            recordSession.close();
        } catch (IOException e) {
            throw new ExportException(e);
        }
    }

}
