/*
 * Writes mapped documents into a relational database over one JDBC connection. open connects,
 * drops and creates the tables when asked, using a SqlStatementPlanner over the mapping's
 * relational model, and collects each child table's foreign key. processDocument maps each
 * document into rows and executes one INSERT per row, and close runs the collected foreign keys
 * and closes the connection. open must come first: it sets the connection and planner that the
 * other methods use.
 */
package app.utils.sqlexport;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import t3.sqlnosql.SqlStatement;
import t3.utils.document.DocumentNode;
import t3.utils.mongo.execution.ExportException;
import t3.utils.mongo.execution.pipeline.UserAction;
import t3.utils.sqlexport.mongomappings.DropMode;
import t3.utils.sqlexport.mongomappings.MongoSchemaMapping;
import t3.utils.sqlexport.mongomappings.SqlRecordSession;

/**
 * Sends an export's statements to a database over JDBC, the values as parameters: the table setup in open (as
 * the script exporter writes it), each document's INSERTs, and the deferred statements at close.
 */
public class JdbcExporter implements ExportContext {

	private final String url;
	private final String user;
	private final String password;
	private final MongoSchemaMapping mapping;
	private final boolean createTables;
	/**
	 * One session for the whole export: attached to the mapping in open and closed in close.
	 */
	private final SqlRecordSession recordSession = new SqlRecordSession("Export to Database", null, null);
	/**
	 * Foreign keys added only after all rows, so the constraints do not yet exist while the
	 * inserts run; runUnit clears this list on cancel.
	 */
	private final List<SqlStatement> deferredStatements = new ArrayList<>();
	private Connection connection;
	private SqlStatementPlanner planner;
	private long recordCount;
	private long statementCount;
	private long byteCount;
	private long started;

	public JdbcExporter(String url, String user, String password, MongoSchemaMapping mapping, boolean createTables) {
		this.url = url;
		this.user = user;
		this.password = password;
		this.mapping = mapping;
		this.createTables = createTables;
	}

	@Override
	public MongoSchemaMapping getMongoSchemaMapping() {
		return mapping;
	}

	@Override
	public ExportStats getStats() {
		// Elapsed time is taken at call time from the start of open, so calling it after close
		// gives the full run time.
		return new ExportStats(recordCount, System.currentTimeMillis() - started, statementCount, byteCount);
	}

	@Override
	public SqlRecordSession getRecordSession() {
		return recordSession;
	}

	@Override
	public List getDeferredStatements() {
		return deferredStatements;
	}

	@Override
	public void open() {
		started = System.currentTimeMillis();
		// The mapping is refreshed and bound to this session before the planner reads its
		// relational model.
		mapping.refresh();
		mapping.attachSession(recordSession);
		planner = new SqlStatementPlanner(mapping.getRelationalModel());
		try {
			connection = DriverManager.getConnection(url, user, password);
			if (createTables) {
				DropMode drop = mapping.getDropMode();
				// NO_DROP skips dropping, and DROP_CASCADE adds CASCADE to each DROP.
				if (drop != DropMode.NO_DROP) {
					for (ExportStatement s : planner.createDropStatements(drop == DropMode.DROP_CASCADE)) {
						execute(s.getStatement());
					}
				}
				for (ExportStatement s : planner.createTableStatements()) {
					execute(s.getStatement());
					if (s.getDeferredStatement() != null) {
						// Inserting at index 0 reverses creation order, so the last table's
						// foreign key runs first at close.
						deferredStatements.add(0, s.getDeferredStatement());
					}
				}
			}
		} catch (SQLException e) {
			// SQL errors surface as the unchecked ExportException.
			throw new ExportException(e);
		}
	}

	private void execute(SqlStatement statement) throws SQLException {
		try (PreparedStatement ps = connection.prepareStatement(statement.getSql())) {
			List<Object> parameters = statement.getParameters();
			for (int i = 0; i < parameters.size(); i++) {
				Object value = parameters.get(i);
				// JDBC parameters count from 1. A java.util.Date becomes a LocalDateTime at UTC,
				// so an instant at midnight UTC is sent as that midnight with no zone.
				ps.setObject(i + 1, value instanceof Date date ? LocalDateTime.ofInstant(date.toInstant(), ZoneOffset.UTC) : value);
			}
			ps.execute();
		}
	}

	@Override
	public void processDocument(DocumentNode document, UserAction action) {
		try {
			for (ExportStatement s : planner.createRecordStatements(mapping.mapDocument(recordSession, document))) {
				execute(s.getStatement());
				statementCount++;
				// Counts only the bytes of the SQL text, in the platform default charset, and not
				// the parameter values.
				byteCount += s.getStatement().getSql().getBytes().length;
			}
			// A record is counted only after all of its INSERTs have succeeded.
			recordCount++;
		} catch (SQLException e) {
			throw new ExportException(e);
		}
	}

	@Override
	public void close() {
		// try-with-resources closes the connection even when a deferred statement fails, and skips
		// a null connection.
		try (Connection c = connection) {
			for (SqlStatement s : deferredStatements) {
				execute(s);
			}
		} catch (SQLException e) {
			throw new ExportException(e);
		}
		recordSession.close();
	}
}
