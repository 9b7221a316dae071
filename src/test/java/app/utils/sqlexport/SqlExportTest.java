/*
 * Tests export of a Mongo collection into relational SQL for PostgreSQL and MariaDB, both as
 * script files and straight into a database. Setup inserts three orders through a stub server and
 * wraps the client in a ScriptRunner that hands out one shared ConnectionInfo. It then initialises
 * a local PostgreSQL 15 and a MariaDB server as child processes on free ports and creates the
 * databases script, direct and utc on each. Each test builds a job with job(), runs its unit
 * through ExportJobRunner, and checks either the script text or the rows read back by rows(). The
 * collection and servers are shared, so tests that insert orders 4 or 5 delete them again
 * afterwards.
 */
package app.utils.sqlexport;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.time.Instant;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.bson.Document;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;
import com.mongodb.client.MongoCollection;

import stubs.mongo.MongoStub;
import t3.sqlnosql.SqlFormat;
import t3.utils.connman.ConnectionInfo;
import t3.utils.connman.ConnectionOptions;
import t3.utils.connman.runner.ScriptRunner;
import t3.utils.mongo.execution.pipeline.output.ScriptWriter;
import t3.utils.operations.Operation;
import t3.utils.operations.OperationCallback;
import t3.utils.operations.OperationListener;
import t3.utils.settings.ShortcutChangeNotifier;

/** SQL export of a collection with embedded documents and arrays, into MariaDB and PostgreSQL. */
class SqlExportTest {

	@TempDir
	static Path tmp;
	static MongoStub stub;
	static MongoClient client;
	static MongoCollection<Document> orders;
	static ConnectionInfo info;
	static ScriptRunner runner;
	static List<Process> servers = new ArrayList<>();
	static String pgUrl, myUrl;
	static int pgPort, myPort;

	@BeforeAll
	static void start() throws Exception {
		System.setProperty(ShortcutChangeNotifier.FILE_PROPERTY, tmp.resolve("settings.properties").toString());
		stub = MongoStub.start(0);
		client = MongoClients.create(stub.getConnectionString());
		orders = client.getDatabase("shop").getCollection("orders");
		for (int i = 1; i <= 3; i++) {
			orders.insertOne(order(i));
		}
		info = new ConnectionInfo(new ConnectionOptions(), client);
		// Every export asks this runner for its connection, and it always returns the shared info
		// bound to the stub client.
		runner = new ScriptRunner(info.getOptions()) {
			@Override
			public synchronized ConnectionInfo getConnectionInfo() {
				return info;
			}
		};
		Path pg = Files.createDirectories(tmp.resolve("pg"));
		// The port comes from binding port 0, reading the number the system chose and closing the
		// socket, so the server can take it next.
		pgPort = freePort();
		// The temp directory must be traversable and the data directory owned by postgres, because
		// initdb and the server run as that user through runuser.
		run("chmod", "755", tmp.toString());
		run("chown", "postgres", pg.toString());
		// Trust authentication lets the empty passwords used below connect.
		run("runuser", "-u", "postgres", "--", "/usr/lib/postgresql/15/bin/initdb", "-D", pg + "/data", "-U", "postgres", "--auth=trust");
		// -k places the Unix socket in the temp directory and -h listens on loopback only.
		servers.add(server("runuser", "-u", "postgres", "--", "/usr/lib/postgresql/15/bin/postgres", "-D", pg + "/data",
				"-p", "" + pgPort, "-k", pg.toString(), "-h", "127.0.0.1"));
		Path my = tmp.resolve("my");
		myPort = freePort();
		run("mariadb-install-db", "--no-defaults", "--datadir=" + my, "--user=root", "--auth-root-authentication-method=normal");
		// --skip-grant-tables lets root connect without a password check.
		servers.add(server("mariadbd", "--no-defaults", "--datadir=" + my, "--port=" + myPort, "--socket=" + my + "/sock",
				"--bind-address=127.0.0.1", "--user=root", "--skip-grant-tables"));
		pgUrl = "jdbc:postgresql://127.0.0.1:" + pgPort + "/";
		myUrl = "jdbc:mariadb://127.0.0.1:" + myPort + "/";
		// PostgreSQL needs a database in the URL, so the default postgres database is used; the
		// MariaDB URL has none.
		for (String url : List.of(pgUrl + "postgres", myUrl)) {
			// Retries while the servers start: after attempt i=61 fails the exception is rethrown,
			// which gives about 61 sleeps of 500 ms, near 30 seconds.
			for (int i = 0;; i++) {
				// The user is chosen by whether the URL contains "postgres", which the PostgreSQL
				// JDBC scheme does and the MariaDB one does not.
				try (Connection c = DriverManager.getConnection(url, url.contains("postgres") ? "postgres" : "root", "")) {
					c.createStatement().execute("CREATE DATABASE script");
					c.createStatement().execute("CREATE DATABASE direct");
					c.createStatement().execute("CREATE DATABASE utc");
					break;
				} catch (Exception e) {
					if (i > 60) {
						throw e;
					}
					Thread.sleep(500);
				}
			}
		}
	}

	/**
	 * Each order maps to one orders row, two orders_tags rows, two orders_items rows and two
	 * orders_items_parts rows (only the first item has parts), so 7 rows per order. The customer
	 * name holds a quote and a backslash to test escaping; created is 1700000000000 + i ms.
	 */
	static Document order(int i) {
		return new Document("_id", i).append("customer", "Ann's \\ shop " + i).append("created", new Date(1700000000000L + i))
				.append("address", new Document("city", "Oslo").append("zip", 100 + i))
				.append("tags", List.of("a" + i, "b" + i))
				.append("items", List.of(new Document("sku", "x" + i).append("qty", i).append("parts", List.of(1, 2)),
						new Document("sku", "y" + i).append("qty", 2.5)));
	}

	static int freePort() throws Exception {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	static void run(String... command) throws Exception {
		// run.log is overwritten on every call, and its text is shown in the failure message when
		// the exit code is not 0.
		Process p = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(tmp.resolve("run.log").toFile()).start();
		assertEquals(0, p.waitFor(), () -> String.join(" ", command) + ": " + read(tmp.resolve("run.log")));
	}

	static String read(Path path) {
		try {
			return Files.readString(path);
		} catch (Exception e) {
			return "";
		}
	}

	static Process server(String... command) throws Exception {
		// The log name comes from the hash of the last argument, which differs for the two
		// servers, so their logs are kept apart.
		return new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(tmp.resolve(command[command.length - 1].hashCode() + ".log").toFile()).start();
	}

	@AfterAll
	static void stop() throws Exception {
		for (Process p : servers) {
			// Descendants are stopped first so the server beneath runuser ends, not just the
			// wrapper.
			p.descendants().forEach(ProcessHandle::destroy);
			p.destroy();
			p.waitFor(20, TimeUnit.SECONDS);
		}
		client.close();
		stub.stop();
	}

	static ExportJob job(SqlFormat format) {
		ExportJob job = ExportJobDialog.createJob(info, "shop", List.of("orders"));
		job.setSqlFormat(format);
		return job;
	}

	/**
	 * Reads the four tables in a fixed order into one text block for comparison.
	 */
	static String rows(String url, String user) throws Exception {
		StringBuilder text = new StringBuilder();
		try (Connection c = DriverManager.getConnection(url, user, "")) {
			for (String sql : List.of("SELECT _id, customer, address_city, address_zip FROM orders ORDER BY _id",
					"SELECT orders__id, tags_idx, value FROM orders_tags ORDER BY 1, 2",
					"SELECT orders__id, items_idx, sku, qty FROM orders_items ORDER BY 1, 2",
					"SELECT orders__id, items_idx, parts_idx, value FROM orders_items_parts ORDER BY 1, 2, 3")) {
				ResultSet rs = c.createStatement().executeQuery(sql);
				while (rs.next()) {
					for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
						// Numbers are turned into doubles so that integer and decimal column types
						// on the two servers print alike, e.g. zip 102 becomes "102.0".
						text.append(rs.getObject(i) instanceof Number n ? n.doubleValue() : rs.getObject(i)).append(' ');
					}
					text.append('\n');
				}
			}
		}
		return text.toString();
	}

	@Test
	void scriptLoadsIntoBothServersWithTheSameRows() throws Exception {
		ExportJob pg = job(SqlFormat.POSTGRESQL), my = job(SqlFormat.MYSQL);
		pg.getUnits().get(0).setTargetFilePath(tmp.resolve("pg.sql").toString());
		my.getUnits().get(0).setTargetFilePath(tmp.resolve("my.sql").toString());
		ExportStats stats = ExportJobRunner.runUnit(pg, pg.getUnits().get(0), runner, null, null);
		ExportJobRunner.runUnit(my, my.getUnits().get(0), runner, null, null);
		assertEquals(3, stats.getRecordCount());
		// Three orders at 7 rows each give 21 INSERT statements.
		assertEquals(3 * (1 + 2 + 2 + 2), stats.getStatementCount());
		String script = Files.readString(tmp.resolve("pg.sql"));
		// Child tables are dropped first, each insert follows an id comment, and the foreign keys
		// come last.
		assertTrue(script.startsWith("DROP TABLE IF EXISTS \"orders_items_parts\";"), script);
		assertTrue(script.contains("-- { _id: 2 }\nINSERT INTO \"orders\""), script);
		assertTrue(script.trim().endsWith("REFERENCES \"orders\" (\"_id\");"), script);
		run("psql", "-h", "127.0.0.1", "-p", "" + pgPort, "-U", "postgres", "-d", "script", "-v", "ON_ERROR_STOP=1", "-f", tmp.resolve("pg.sql").toString());
		// A shell is used so the script can be redirected into the mariadb client.
		run("sh", "-c", "mariadb --no-defaults -h 127.0.0.1 -P " + myPort + " -u root script < " + tmp.resolve("my.sql"));
		String rows = rows(pgUrl + "script", "postgres");
		assertTrue(rows.contains("Ann's \\ shop 2 Oslo 102.0"), rows);
		// The same text from both servers shows that both dialects load the same rows.
		assertEquals(rows, rows(myUrl + "script", "root"));
	}

	@Test
	void databaseTargetThenIncrementalRunAddsOnlyNewRows() throws Exception {
		ExportJob job = job(SqlFormat.MYSQL);
		job.setTargetDatabase(true);
		job.setTarget(myUrl, "root", "");
		ExportUnit unit = job.getUnits().get(0);
		unit.setTargetDatabase("direct");
		unit.setIncrementalExecutionEnabled(true);
		assertEquals(3, ExportJobRunner.runUnit(job, unit, runner, null, null).getRecordCount());
		orders.insertOne(order(4));
		// With incremental execution on, the second run exports only order 4.
		assertEquals(1, ExportJobRunner.runUnit(job, unit, runner, null, null).getRecordCount());
		String rows = rows(myUrl + "direct", "root");
		assertEquals(4, rows.lines().filter(l -> l.contains("Oslo")).count(), rows);
		// Only orders_items rows have an x or y sku in the third column: 2 items times 4 orders
		// gives 8.
		assertEquals(8, rows.lines().filter(l -> l.matches("\\S+ \\S+ [xy]\\d .*")).count(), rows);
		orders.deleteOne(new Document("_id", 4));
	}

	@Test
	void scriptWritesDatesBefore1582AsTheDatabaseTarget() throws Exception {
		// The expected text matches the UTC fields the instant was parsed from, with no shift from
		// the Julian calendar used before 1582.
		orders.insertOne(order(5).append("created", Date.from(Instant.parse("1500-01-01T00:00:00Z"))));
		ExportJob job = job(SqlFormat.POSTGRESQL);
		job.getUnits().get(0).setTargetFilePath(tmp.resolve("old.sql").toString());
		ExportJobRunner.runUnit(job, job.getUnits().get(0), runner, null, null);
		orders.deleteOne(new Document("_id", 5));
		String script = Files.readString(tmp.resolve("old.sql"));
		assertTrue(script.contains("'1500-01-01 00:00:00.000'"), script);
	}

	@Test
	void databaseTargetHoldsDatesAsUtcInAnyZone() throws Exception {
		TimeZone zone = TimeZone.getDefault();
		// Oslo is one hour ahead of UTC in November, so any conversion to local time would show up
		// as 23:13:20.
		TimeZone.setDefault(TimeZone.getTimeZone("Europe/Oslo"));
		try {
			for (SqlFormat format : SqlFormat.values()) {
				String url = format == SqlFormat.MYSQL ? myUrl : pgUrl, user = format == SqlFormat.MYSQL ? "root" : "postgres";
				ExportJob job = job(format);
				job.setTargetDatabase(true);
				job.setTarget(url, user, "");
				job.getUnits().get(0).setTargetDatabase("utc");
				ExportJobRunner.runUnit(job, job.getUnits().get(0), runner, null, null);
				try (Connection c = DriverManager.getConnection(url + "utc", user, "")) {
					ResultSet rs = c.createStatement().executeQuery("SELECT created FROM orders WHERE _id = 1");
					rs.next();
					// 1700000000001 ms is 2023-11-14T22:13:20.001Z, which is 1 000 000 ns in the
					// nanosecond field.
					assertEquals(LocalDateTime.of(2023, 11, 14, 22, 13, 20, 1_000_000), rs.getObject(1, LocalDateTime.class), format.name());
				}
			}
		} finally {
			TimeZone.setDefault(zone);
		}
	}

	@Test
	void cancelStopsAtTheNextRecordWithoutTheForeignKeys() throws Exception {
		ExportJob job = job(SqlFormat.POSTGRESQL);
		job.getUnits().get(0).setTargetFilePath(tmp.resolve("cancel.sql").toString());
		OperationCallback callback = new OperationCallback();
		callback.addListener(new OperationListener() {
			// As soon as the first child operation is added its parent is cancelled, so the export
			// stops before writing any record.
			public void addOperation(Operation operation) {
				if (operation.getParent() != null) {
					callback.cancel(operation.getParent());
				}
			}

			public void removeOperation(Operation operation) {
			}

			public void updateOperation(Operation operation) {
			}
		});
		CountDownLatch ended = new CountDownLatch(1);
		ExportJobRunner.run(job, new ScriptRunner(info.getOptions()) {
			@Override
			public synchronized ConnectionInfo getConnectionInfo() {
				return info;
			}

			// release() counts the latch down, which tells the test when the run has ended.
			@Override
			public synchronized void release() {
				ended.countDown();
			}
		}, callback, null);
		assertTrue(ended.await(30, TimeUnit.SECONDS));
		String script = Files.readString(tmp.resolve("cancel.sql"));
		assertTrue(script.contains("CREATE TABLE"), script);
		// Tables are created, but neither rows nor foreign keys get written after the cancel.
		assertFalse(script.contains("INSERT") || script.contains("FOREIGN KEY"), script);
	}

	@Test
	void validationAndJobFileRoundTrip() throws Exception {
		ExportJob job = job(SqlFormat.POSTGRESQL);
		// A unit for a missing collection with an empty path must yield these three errors in this
		// order.
		job.getUnits().add(ExportUnit.create(job, "shop", "nothere"));
		job.getUnits().get(1).setTargetFilePath("");
		assertTrue(job.getUnits().get(0).validate(info).isEmpty());
		assertEquals(List.of("No root mapping present", "Invalid collection name", "No SQL target file path specified"),
				job.getUnits().get(1).validate(info).stream().map(e -> ((ValidationError) e).title()).toList());
		File file = tmp.resolve("job.json").toFile();
		// Only the valid unit is saved, so the round trip compares a loadable job.
		job.getUnits().remove(1);
		job.setDropMode(t3.utils.sqlexport.mongomappings.DropMode.DROP_CASCADE);
		job.save(file);
		ExportJob loaded = ExportJob.load(file);
		assertEquals(job.toMap(), loaded.toMap());
		// Four tables: orders, orders_tags, orders_items and orders_items_parts.
		assertEquals(5, loaded.getUnits().get(0).getMongoSchemaMapping().getRelationalModel().getTables().size() + 1);
	}

	@Test
	void previewTracksTheLinesOfTablesColumnsAndRows() throws Exception {
		ExportJob job = job(SqlFormat.POSTGRESQL);
		StringBuilder text = new StringBuilder();
		ScriptWriter memory = new ScriptWriter() {
			public void open() {
			}

			public void append(String s) {
				text.append(s);
			}

			public void close() {
			}
		};
		SqlScriptExporter exporter = new SqlScriptExporter(memory, job.getUnits().get(0).getMongoSchemaMapping(), true, false, null, true, Map.of());
		exporter.open();
		// Only the first two orders are written, into memory.
		orders.find().limit(2).forEach(d -> exporter.processDocument(new t3.utils.document.DocumentNode(d), null));
		exporter.close();
		List<String> lines = text.toString().lines().toList();
		ScriptTrackingData data = exporter.getTrackingData();
		// Tracked line numbers start at 1, hence the minus one for the list index.
		data.tableIds().forEach((table, line) -> assertTrue(lines.get((Integer) line - 1).startsWith("CREATE TABLE \"" + ((t3.utils.sqlexport.relational.SqlTable) table).getName() + "\""), lines.get((Integer) line - 1)));
		data.columnIds().forEach((column, line) -> assertTrue(lines.get((Integer) line - 1).startsWith("  \"" + ((t3.utils.sqlexport.relational.SqlColumn) column).getName() + "\""), lines.get((Integer) line - 1)));
		// Entry 1 of rowColumnIds maps each table to the line of its INSERT for one document.
		Map second = (Map) data.rowColumnIds().get(1);
		second.forEach((table, line) -> assertTrue(lines.get((Integer) line - 1).startsWith("INSERT INTO \"" + ((t3.utils.sqlexport.relational.SqlTable) table).getName() + "\" "), lines.get((Integer) line - 1)));
		// That document has a row in every one of the four tables.
		assertEquals(4, second.size());
	}
}
