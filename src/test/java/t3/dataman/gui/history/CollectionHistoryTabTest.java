/*
 * Checks CollectionHistoryTab and ChangeSync against a MongoStub database whose history is written
 * through a RemoteSource. Each test gets a new server, a client on the items collection, a
 * ConnectionInfo for that client and a shell, all released afterwards. The tests page through
 * recorded deletes and an update, load the full change log and show an update's previous state.
 * They also restore a saved tab after its server has stopped, and cancel a sync over 2000 entries.
 */
package t3.dataman.gui.history;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.stream.IntStream;

import org.bson.Document;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TableItem;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.mongodb.DBRef;
import com.mongodb.MongoInterruptedException;
import com.mongodb.MongoNamespace;
import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;
import com.mongodb.client.MongoCollection;

import app.core.sync.ChangeSync;
import app.core.sync.SyncContext;
import stubs.mongo.MongoStub;
import t3.core.history.connection.mongo.RemoteConnectionFactory;
import t3.core.history.entry.RecordAction;
import t3.core.history.source.RemoteSource;
import t3.core.request.SyncAction;
import t3.core.request.SyncRequest;
import t3.data.collection.SyncCollectionInfo;
import t3.data.collection.SyncSortOrder;
import t3.dataman.gui.Application;
import t3.dataman.gui.DataManApp;
import t3.dataman.gui.MainWindow;
import t3.utils.DocumentNode;
import t3.utils.connman.ConnectionInfo;
import t3.utils.connman.ConnectionOptions;
import t3.utils.connman.hosts.ServerAddress;
import t3.utils.connman.ssl.SslOptions;
import t3.utils.security.secrets.SecretValue;
import t3.utils.settings.ShortcutChangeNotifier;
import t3.utils.state.TabState;
import t3.utils.swt.tabs.ConnectionTab;

/** The Collection History of a collection of the MongoDB stand-in, as the collection tab writes it. */
class CollectionHistoryTabTest {

	private MongoStub stub;
	private MongoClient client;
	private MongoCollection<Document> items;
	private ConnectionInfo connection;
	private RemoteSource history;
	private Display display;
	private Shell shell;

	@BeforeEach
	void start() {
		stub = MongoStub.start(0);
		client = MongoClients.create(stub.getConnectionString());
		items = client.getDatabase("shop").getCollection("items");
		connection = new ConnectionInfo(new ConnectionOptions(), client);
		// History records go to the shop database through the same client.
		history = new RemoteSource(new RemoteConnectionFactory(connection, "shop"));
		display = Display.getDefault();
		shell = new Shell(display);
	}

	@AfterEach
	void stop() {
		shell.dispose();
		client.close();
		stub.stop();
	}

	private void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 30000;
		while (!condition.getAsBoolean()) {
			assertTrue(System.currentTimeMillis() < end, "timed out");
			if (!display.readAndDispatch()) {
				// The empty timer wakes sleep every 20 ms so changes from background threads are
				// polled.
				display.timerExec(20, () -> {
				});
				display.sleep();
			}
		}
	}

	private static List<String> row(TableItem item) {
		// Columns: the id, the recorded document, and the current document or (none).
		return List.of(item.getText(0), item.getText(1), item.getText(2));
	}

	@Test
	void pagesThroughDeletedAndUpdatedDocumentsAndLoadsAll() {
		// 25 deleted documents, of which 7 is inserted again with another name; 30 is updated
		List<Document> deleted = IntStream.range(0, 25).mapToObj(i -> new Document("_id", i).append("name", "n" + i)).toList();
		// Ids 0 to 24, listed newest first, so the first row is 24.
		history.recordDeleted("items", deleted);
		items.insertOne(new Document("_id", 7).append("name", "back"));
		// _id 30 exists before its update is recorded, so it has a current document.
		items.insertOne(new Document("_id", 30).append("name", "new").append("n", 1));
		history.recordUpdated("items", new Document("_id", 30).append("name", "old").append("n", 1),
				new Document("_id", 30).append("name", "new").append("n", 1));
		// A change made after the recorded update, which the previous state must keep.
		items.updateOne(new Document("_id", 30), new Document("$set", new Document("n", new DBRef("c", 2))));

		CollectionHistoryTab tab = CollectionHistoryTab.open(shell, connection, "shop", "items");
		// Pages hold 20 entries: 25 deletes give 1-20, then 21-25.
		waitFor(() -> tab.getStatus().equals("Entries 1-20 of 25"));
		assertEquals(List.of("24", "{\"_id\": 24, \"name\": \"n24\"}", "(none)"), row(tab.getTable().getItem(0)));
		// Row 17 is _id 7 (24 minus 17), the document inserted again, so its current document is
		// shown.
		assertEquals(List.of("7", "{\"_id\": 7, \"name\": \"n7\"}", "{\"_id\": 7, \"name\": \"back\"}"), row(tab.getTable().getItem(17)));
		// The argument is the zero-based offset of the first entry.
		tab.showPage(20);
		waitFor(() -> tab.getStatus().equals("Entries 21-25 of 25"));

		tab.loadAll();
		// After loadAll only _id 7 is listed, the one deleted document that exists again.
		waitFor(() -> tab.getStatus().startsWith("Entries 1-1 of 1 from the change log, fields [_id, name]"));
		assertEquals(List.of("7", "{\"_id\": 7, \"name\": \"n7\"}", "{\"_id\": 7, \"name\": \"back\"}"), row(tab.getTable().getItem(0)));

		// the previous state of an update: the current document with that update undone, a later change kept
		tab.getAction().select(1);
		// Index 1 switches to updates; select sends no event, so Selection is fired here.
		tab.getAction().notifyListeners(SWT.Selection, null);
		waitFor(() -> tab.getStatus().equals("Entries 1-1 of 1"));
		assertEquals(List.of("30", "{\"_id\": 30, \"name\": \"old\", \"n\": {\"$ref\": \"c\", \"$id\": 2}}",
				"{\"_id\": 30, \"name\": \"new\", \"n\": {\"$ref\": \"c\", \"$id\": 2}}"),
				row(tab.getTable().getItem(0)));
	}

	@Test
	void restoredTabWhoseConnectionCannotBeOpenedSaysSo(@TempDir Path home) throws Exception {
		System.setProperty(ShortcutChangeNotifier.FILE_PROPERTY, home.resolve("settings.properties").toString());
		MainWindow window = DataManApp.start(display);
		try {
			ConnectionOptions options = new ConnectionOptions();
			options.setName("stub");
			options.setHosts(List.of(new ServerAddress("127.0.0.1", stub.getPort())));
			// The connection is added to the tree so the saved state refers to a known connection,
			// whose server is stopped below.
			Application.getInstance().getConnectionTreeView().addConnection(options, new SslOptions(), new SecretValue());
			CollectionHistoryTab saved = CollectionHistoryTab.open(window.getTabFolder(), new ConnectionInfo(options, client), "shop", "items");
			TabState state = saved.getState();
			waitFor(() -> saved.getStatus().equals("No entries")); // its load has ended: none of its connections is left open
			saved.dispose();
			// Stopping the server makes the restored tab's connection attempt time out.
			stub.stop();
			CollectionHistoryTab tab = (CollectionHistoryTab) ConnectionTab.restoreTab(window.getTabFolder(), state);
			String failure = "The connection could not be opened: Timed out while waiting for a server";
			waitFor(() -> tab.getStatus().startsWith(failure));
			// Paging after the failure must leave the failure message in place.
			tab.getChildren()[4].notifyListeners(SWT.Selection, null); // Next >
			assertTrue(tab.getStatus().startsWith(failure), tab.getStatus());
		} finally {
			// Each tab's control is disposed before the shell.
			Arrays.stream(window.getTabFolder().getItems()).forEach(item -> item.getControl().dispose());
			MainWindow.getShell().dispose();
		}
	}

	@Test
	void cancelStopsARunningSync() throws Exception {
		// 2000 deleted ids make a sync long enough to cancel while it runs.
		history.recordDeleted("items", IntStream.range(0, 2000).mapToObj(i -> new Document("_id", i)).toList());
		SyncCollectionInfo info = new SyncCollectionInfo(new MongoNamespace("shop", "items"), SyncSortOrder.NEWEST_FIRST);
		ChangeSync sync = new ChangeSync(new SyncContext(connection, info, SyncAction.Delete, false, new SyncRequest(0), new Document()));
		CompletableFuture<?> page = sync.syncRange(0, 2000, history.listEntries("items", RecordAction.Delete, SyncSortOrder.NEWEST_FIRST));
		// Called right after syncRange returns.
		sync.cancel();
		Throwable cause = assertThrows(ExecutionException.class, () -> page.get(10, TimeUnit.SECONDS)).getCause();
		// The failed future's cause may be either type, and both count as cancelled here.
		assertTrue(cause instanceof DocumentNode || cause instanceof MongoInterruptedException, cause.toString());
		// Checked after the future failed, so a cancelled sync must report itself done.
		assertTrue(sync.isDone());
	}
}
