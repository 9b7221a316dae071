/*
 * Starts the app with its MCP HTTP endpoint on a free port, opens one documents tab on a MongoStub
 * connection and drives the tools with JSON-RPC posts, as a client would. startProgram seeds ten
 * orders with a status index, opens the tab, then sends initialize and the initialized
 * notification. The session id from the responses is kept in session and sent on every later post.
 * Both tests share the static connection id, session and request counter.
 */
package t3.mcp.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.bson.Document;
import org.eclipse.swt.widgets.Display;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;
import com.mongodb.client.MongoCollection;

import stubs.mongo.MongoStub;
import t3.dataman.gui.Application;
import t3.dataman.gui.DataManApp;
import t3.dataman.gui.MainWindow;
import t3.mcp.tabs.TabRegistry;
import t3.utils.connman.ConnectionOptions;
import t3.utils.connman.hosts.ServerAddress;
import t3.utils.settings.ShortcutChangeNotifier;
import utils.docsview.DocumentsPanel;

/**
 * The four tools through the MCP endpoint of the running program, as a client posts JSON-RPC to it.
 */
class ToolServerTest {

	@TempDir
	static Path home;

	private static final Display display = Display.getDefault();
	private static final ObjectMapper json = new ObjectMapper();
	private static final HttpClient http = HttpClient.newHttpClient();
	private static MongoStub stub;
	private static String connectionId;
	private static String endpoint;
	private static String session;
	/**
	 * Raised for every request that has params, so each request id is unique; notifications carry
	 * no id.
	 */
	private static int requestId;

	@BeforeAll
	static void startProgram() throws Exception {
		System.setProperty(ShortcutChangeNotifier.FILE_PROPERTY, home.resolve("settings.properties").toString());
		stub = MongoStub.start(0);
		try (MongoClient client = MongoClients.create(stub.getConnectionString())) {
			MongoCollection<Document> orders = client.getDatabase("shop").getCollection("orders");
			for (int i = 0; i < 10; i++) {
				// Even n gets status "new" and odd n gets "done": five of each.
				orders.insertOne(new Document("n", i).append("status", i % 2 == 0 ? "new" : "done"));
			}
			// Together with _id this gives the collection two indexes, the second named status_1.
			orders.createIndex(new Document("status", 1));
		}
		// Port 0 makes the OS pick a free port; the socket closes before the app binds it.
		try (ServerSocket free = new ServerSocket(0)) {
			ShortcutChangeNotifier.getInstance().put(MainWindow.MCP_PORT, String.valueOf(free.getLocalPort()));
			endpoint = "http://127.0.0.1:" + free.getLocalPort() + "/mcp";
		}
		// Cleared so the app restores no tabs at start, and the registry holds only the one opened
		// below.
		ShortcutChangeNotifier.getInstance().put("tabs.open", null);
		DataManApp.start(display);
		ConnectionOptions options = new ConnectionOptions();
		options.setName("tools");
		options.setHosts(List.of(new ServerAddress("127.0.0.1", stub.getPort())));
		var info = Application.getInstance().getConnectionManager().openConnection(options, null);
		connectionId = info.getConnectionId().toString();
		DocumentsPanel.open(info, "shop", "orders");
		waitFor(() -> TabRegistry.getInstance().getTabs().size() == 1);

		JsonNode init = post("initialize", Map.of("protocolVersion", "2025-06-18", "capabilities", Map.of(),
				"clientInfo", Map.of("name", "test", "version", "1")));
		assertEquals("Nimbus Desk", init.at("/result/serverInfo/name").asText());
		// A notification (null params) completes the handshake; its answer is not used.
		post("notifications/initialized", null);
	}

	@AfterAll
	static void stopProgram() {
		MainWindow.getShell().dispose();
		ShortcutChangeNotifier.getInstance().put("tabs.open", null);
		stub.stop();
	}

	@Test
	void toolsAnswerFromTheOpenTabsAndConnections() throws Exception {
		JsonNode tools = post("tools/list", Map.of()).at("/result/tools");
		Set<String> names = new TreeSet<>();
		tools.forEach(tool -> names.add(tool.get("name").asText()));
		// The four tool names, compared as a set so their order does not matter.
		assertEquals(Set.of("collection_stats", "connected_tabs", "database_list", "query_explain"), names);
		JsonNode databaseList = tools.findParents("name").stream()
				.filter(tool -> tool.get("name").asText().equals("database_list")).findFirst().orElseThrow();
		// includeCollectionCounts is declared as a boolean input.
		assertEquals("boolean", databaseList.at("/inputSchema/properties/includeCollectionCounts/type").asText());

		JsonNode tabs = call("connected_tabs", Map.of());
		assertEquals(1, tabs.get("count").asInt());
		JsonNode tab = tabs.at("/tabs/0");
		assertEquals(connectionId, tab.get("connectionId").asText());
		assertEquals("tools", tab.get("connectionName").asText());
		assertEquals("shop", tab.get("databaseName").asText());
		assertEquals("orders", tab.get("collectionName").asText());
		assertTrue(tab.get("connectionAvailable").asBoolean());

		JsonNode databases = call("database_list", Map.of("connectionId", connectionId));
		JsonNode shop = databases.at("/databases").findParents("name").stream()
				.filter(db -> db.get("name").asText().equals("shop")).findFirst().orElseThrow();
		assertTrue(shop.get("sizeOnDisk").asLong() > 0);
		// Without includeCollectionCounts, no counts are given and no warning is added.
		assertFalse(shop.has("collectionCount"));
		assertFalse(databases.has("warnings"));
		try (MongoClient client = MongoClients.create(stub.getConnectionString())) {
			// Twenty more databases, db0 to db19, each with one collection.
			for (int i = 0; i < 20; i++) {
				client.getDatabase("db" + i).getCollection("c").insertOne(new Document("i", i));
			}
		}
		databases = call("database_list", Map.of("connectionId", connectionId, "includeCollectionCounts", true));
		int count = databases.get("totalCount").asInt();
		// shop plus the twenty new databases makes at least 21.
		assertTrue(count > 20);
		assertEquals(1, databases.at("/databases/0/collectionCount").asInt());
		// With counts asked for, the warning names the total number of databases.
		assertTrue(databases.at("/warnings/0").asText().contains("with " + count + " databases"));

		JsonNode stats = call("collection_stats", Map.of("connectionId", connectionId, "database", "shop",
				"collection", "orders"));
		assertEquals("shop.orders", stats.get("ns").asText());
		assertEquals(10, stats.get("count").asInt());
		// The default _id index and status_1.
		assertEquals(2, stats.get("nindexes").asInt());
		assertTrue(stats.at("/indexSizes/status_1/bytes").asLong() > 0);

		JsonNode indexed = call("query_explain", Map.of("connectionId", connectionId, "database", "shop",
				"collection", "orders", "filter", "{\"status\": \"new\"}"));
		assertEquals("[\"status_1\"]", indexed.at("/summary/indexesUsed").toString());
		// Five of the ten orders have status "new".
		assertEquals(5, indexed.at("/executionStages/0/returned").asInt());
		assertEquals("IXSCAN", indexed.at("/executionStages/1/stage").asText());
		assertFalse(indexed.get("hasPerformanceIssue").asBoolean());
		assertEquals(0, indexed.get("warnings").size());
		JsonNode scan = call("query_explain", Map.of("connectionId", connectionId, "database", "shop",
				"collection", "orders", "filter", "{\"n\": {\"$gt\": 3}}", "sort", "{\"n\": -1}"));
		// No index covers n, so all ten documents are scanned; the second of its two warnings
		// names COLLSCAN.
		assertTrue(scan.get("hasPerformanceIssue").asBoolean());
		assertEquals(10, scan.at("/summary/totalDocsExamined").asInt());
		assertEquals(2, scan.get("warnings").size());
		assertTrue(scan.at("/warnings/1").asText().contains("COLLSCAN"));

		MainWindow.getInstance().getTabFolder().getItem(0).dispose();
		waitFor(() -> TabRegistry.getInstance().getTabs().isEmpty());
		// With no tab left, connected_tabs answers with a message.
		assertTrue(call("connected_tabs", Map.of()).has("message"));
	}

	@Test
	void badRequestsAreErrorResults() throws Exception {
		// A random id matches no open connection; 27 is the length of the fixed prefix "No open
		// connection with id ".
		assertEquals("No open connection with id ", error("collection_stats", Map.of("connectionId",
				UUID.randomUUID().toString(), "database", "shop", "collection", "orders")).substring(0, 27));
		assertEquals("database is required", error("collection_stats", Map.of("connectionId", connectionId,
				"collection", "orders")));
		assertTrue(error("collection_stats", Map.of("connectionId", connectionId, "database", "shop",
				"collection", "missing")).startsWith("Collection statistics are not available for shop.missing."));
		assertTrue(error("query_explain", Map.of("connectionId", connectionId, "database", "shop",
				"collection", "orders", "filter", "{status: ")).startsWith("Invalid JSON in filter: "));
	}

	/**
	 * Calls a tool, fails if the result is flagged as an error, and parses the first content text
	 * as JSON; path gives a missing node when isError is absent, which reads as false.
	 */
	private static JsonNode call(String tool, Map<String, Object> arguments) throws Exception {
		JsonNode result = post("tools/call", Map.of("name", tool, "arguments", arguments)).get("result");
		assertFalse(result.path("isError").asBoolean(), result::toString);
		return json.readTree(result.at("/content/0/text").asText());
	}

	/**
	 * Calls a tool that must fail and returns its error text.
	 */
	private static String error(String tool, Map<String, Object> arguments) throws Exception {
		JsonNode result = post("tools/call", Map.of("name", tool, "arguments", arguments)).get("result");
		assertTrue(result.get("isError").asBoolean());
		return result.at("/content/0/text").asText();
	}

	/** Posts a JSON-RPC request (a notification when params is null) and reads its answer from JSON or SSE. */
	private static JsonNode post(String method, Object params) throws Exception {
		// A notification has no id and no params.
		Map<String, Object> message = params == null ? Map.of("jsonrpc", "2.0", "method", method)
				: Map.of("jsonrpc", "2.0", "id", ++requestId, "method", method, "params", params);
		HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(endpoint))
				.header("Content-Type", "application/json").header("Accept", "application/json, text/event-stream")
				.POST(HttpRequest.BodyPublishers.ofString(json.writeValueAsString(message)));
		if (session != null) {
			request.header("Mcp-Session-Id", session);
		}
		HttpResponse<String> response = http.send(request.build(), HttpResponse.BodyHandlers.ofString());
		// The previous session id is kept when a response carries none.
		session = response.headers().firstValue("Mcp-Session-Id").orElse(session);
		String body = response.body();
		// For an event stream the JSON starts after the first "data:", which is 5 characters long;
		// a plain JSON body is read whole and a blank body gives null.
		int data = body.indexOf("data:");
		return body.isBlank() ? null : json.readTree(data < 0 ? body : body.substring(data + 5));
	}

	private static void waitFor(BooleanSupplier condition) {
		// Fails after 20 seconds; while no event is pending, sleep waits for the next one.
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
	}
}
