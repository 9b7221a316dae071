/*
 * Drives the real main window's connection tree against a MongoStub server that requires
 * authentication and holds a shop database with a collection, a view and a GridFS bucket. The save
 * helper adds a connection through the view and returns its tree node. The await helper pumps SWT
 * events until a future completes, so asynchronous opens and loads can be checked on the UI
 * thread. All tests share one display, one window, one view and the same settings home, so a test
 * that changes global state restores it in finally.
 */
package t3.utils.connectiontree;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.bson.Document;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.ToolBar;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;
import com.mongodb.client.MongoDatabase;
import com.mongodb.client.gridfs.GridFSBuckets;

import stubs.mongo.MongoStub;
import t3.dataman.gui.Application;
import t3.dataman.gui.DataManApp;
import t3.dataman.gui.MainWindow;
import t3.git.GitStore;
import t3.utils.connman.AuthMechanism;
import t3.utils.connman.ConnectionOptions;
import t3.utils.connman.hosts.ServerAddress;
import t3.utils.connman.ssl.SslOptions;
import t3.utils.security.secrets.SecretValue;
import t3.utils.settings.ShortcutChangeNotifier;

class ConnectionTreeViewTest {

	/**
	 * The directory is static, so it is shared by all tests and serves as both the settings home
	 * and the Git working copy.
	 */
	@TempDir
	static Path home;
	static MongoStub stub;
	static Display display;
	static MainWindow window;
	static ConnectionTreeView view;

	@BeforeAll
	static void start() {
		// Seeding happens before requireAuth, while the stub still accepts unauthenticated writes.
		stub = MongoStub.start(0);
		try (MongoClient client = MongoClients.create(stub.getConnectionString())) {
			MongoDatabase shop = client.getDatabase("shop");
			shop.getCollection("orders").insertOne(new Document("item", "pen").append("qty", 3));
			shop.createView("bigOrders", "orders", List.of(new Document("$match", new Document("qty", new Document("$gt", 2)))));
			// Uploading a file through GridFSBuckets creates the images bucket that getBucket
			// looks up later.
			GridFSBuckets.create(shop, "images").uploadFromStream("a.png", new ByteArrayInputStream(new byte[] { 1, 2, 3 }));
		}
		// After this, opens succeed only with ann/secret against admin, which is what makes the
		// wrong-password test fail.
		stub.createUser("admin", "ann", "secret", "root");
		stub.requireAuth();
		// The settings property is set before DataManApp.start so the application reads and writes
		// its settings under home.
		System.setProperty("nimbusdesk.settings", home.resolve("settings.properties").toString());
		display = Display.getDefault();
		window = DataManApp.start(display);
		view = Application.getInstance().getConnectionTreeView();
	}

	@AfterAll
	static void stop() {
		MainWindow.getShell().close();
		stub.stop();
	}

	/**
	 * The first host is always the stub. Extra hosts also set the replica set name rs0. The node
	 * is found by comparing its connectionId property with the options id, and orElseThrow fails
	 * the test if the view did not add it.
	 */
	static ConnectionNode save(String name, String password, ServerAddress... more) {
		ConnectionOptions options = new ConnectionOptions();
		options.setName(name);
		options.setHosts(java.util.stream.Stream.concat(java.util.stream.Stream.of(new ServerAddress("127.0.0.1", stub.getPort())),
				java.util.stream.Stream.of(more)).toList());
		options.setReplicaSetName(more.length > 0 ? "rs0" : null);
		options.setAuthMechanism(AuthMechanism.SHA256);
		options.setUserName("ann");
		options.setPassword(new SecretValue(password));
		options.setAuthenticationDatabase("admin");
		view.addConnection(options, new SslOptions(), new SecretValue());
		return (ConnectionNode) view.getRootNodes().stream()
				.filter(c -> c instanceof ConnectionNode n && n.getProperty("connectionId").equals(options.getId().toString())).findFirst().orElseThrow();
	}

	/**
	 * Dispatches SWT events until the future is done, spin-waiting when none are queued. It then
	 * drains the events still queued so UI updates from the completion are applied, and returns
	 * null instead of throwing when the future failed.
	 */
	static <T> T await(CompletableFuture<T> future) {
		while (!future.isDone()) {
			if (!display.readAndDispatch()) {
				Thread.onSpinWait();
			}
		}
		while (display.readAndDispatch()) {
		}
		return future.isCompletedExceptionally() ? null : future.join();
	}

	@Test
	void opensSavedConnectionBrowsesDatabaseAndKeepsAnnotations() {
		OpenConnectionNode open = await(view.open(save("stub", "secret")));
		assertTrue(view.getRootNodes().contains(open));
		DatabaseNode shop = (DatabaseNode) open.getChildren().stream().filter(d -> d.toString().equals("shop")).findFirst().orElseThrow();
		// loadAll fills the collections, views and buckets that the lookups below depend on.
		shop.loadAll();
		assertTrue(shop.findCollection("orders") != null);
		assertEquals("bigOrders (on: orders)", new TreeLabelProvider().getText(shop.getView("bigOrders")));
		assertTrue(shop.getBucket("images") != null);

		CompletableFuture<Object> stats = new CompletableFuture<>();
		// The stats callback completes the future, and await pumps events until it arrives.
		shop.loadStats(stats::complete, true);
		String details = await(stats).toString();
		assertTrue(details.contains("Collections: 3") && details.contains("Stats Fetched:"), details);

		shop.setComment("orders of the shop");
		shop.setFavorite(true);
		// The favorite and the comment show only after refresh. The first favorites folder then
		// holds shop, and the label is the name, two spaces and the comment.
		view.refresh(false);
		FolderNode folder = (FolderNode) view.getFavorites().getChildren().get(0);
		assertEquals(List.of(shop), folder.getChildren());
		assertEquals("shop  orders of the shop", new TreeLabelProvider().getText(shop));
		// Removing the settings clears the comment as well.
		shop.removeSettings();
		assertEquals(null, shop.getComment());
	}

	@Test
	void refreshFollowsTheStoresAndGivesAnOpenConnectionItsNewName() {
		OpenConnectionNode open = await(view.open(save("before", "secret")));
		ConnectionNode removed = save("removed", "secret");
		// as the Edit dialog or another program: new options under the same id, and a removal
		t3.utils.connman.ConnectionManager stores = t3.utils.connman.ConnectionManager.getInstance();
		// A copy under the same id with a new name, written to storage, plays the role of an edit
		// made elsewhere, and unlinking the second connection plays the role of a removal.
		ConnectionOptions renamed = new ConnectionOptions((ConnectionOptions) stores.getConnection(open.getConnectionInfo().getConnectionId()));
		renamed.setName("after");
		stores.getStorage().addConnections(List.of(renamed));
		stores.getResourceTree().unlinkResources(List.of(stores.getConnection(java.util.UUID.fromString((String) removed.getProperty("connectionId")))));
		view.refresh(false);
		// After refresh the already open node shows the new name, and the removed node is gone.
		assertEquals("after", new TreeLabelProvider().getText(open));
		assertFalse(view.getRootNodes().contains(removed));
	}

	@Test
	void refreshButtonReadsTheGitStoreAgain() throws Exception {
		ConnectionOptions root = new ConnectionOptions(), gitOne = new ConnectionOptions();
		root.setFolder(true);
		gitOne.setName("Git One");
		gitOne.setParentUuid(root.getUuid());
		t3.utils.connman.ConnectionManager stores = t3.utils.connman.ConnectionManager.getInstance();
		// The file is written under home/connections, the folder the GitStore reads, with gitOne
		// parented to the root folder.
		stores.getStorage().writeToFile(List.of(gitOne), home.resolve("connections"));
		GitStore store = new GitStore(home, root);
		stores.getResourceTree().getGitConnections().put(store, store.getConnections());
		// The test turns the GIT_INTEGRATION setting on for the refresh and resets it in finally.
		ShortcutChangeNotifier.getInstance().put("feature.GIT_INTEGRATION", "true");
		try {
			view.refresh(false);
			// another program on the same working copy renames it
			gitOne.setName("Git Two");
			stores.getStorage().writeToFile(List.of(gitOne), home.resolve("connections"));
			((ToolBar) view.getChildren()[0]).getItem(2).notifyListeners(SWT.Selection, new Event());
			long end = System.currentTimeMillis() + 10_000;
			while (view.getRootNodes().stream().noneMatch(n -> n.toString().equals("Git Two")) && System.currentTimeMillis() < end) {
				if (!display.readAndDispatch()) {
					Thread.sleep(10);
				}
			}
			// Only the new name may remain; the old "Git One" node must not linger.
			assertEquals(List.of("Git Two"), view.getRootNodes().stream().map(Object::toString).filter(n -> n.startsWith("Git")).toList());
		} finally {
			// Clearing the Git connections, the flag and the tree keeps the shared view unchanged
			// for later tests.
			stores.getResourceTree().getGitConnections().clear();
			ShortcutChangeNotifier.getInstance().put("feature.GIT_INTEGRATION", null);
			view.refresh(false);
		}
	}

	@Test
	void wrongPasswordShowsTheErrorInsteadOfATree() {
		ConnectionNode stored = save("wrong", "bad");
		// The failed open completes so that await returns null. The saved node stays in the tree,
		// and the details area shows the error in place of stats.
		assertEquals(null, await(view.open(stored)));
		assertTrue(view.getRootNodes().contains(stored));
		assertTrue(view.getDetails().getText().startsWith("Unable to open wrong:"), view.getDetails().getText());
		assertFalse(view.getDetails().getText().contains("Collections"));
	}

	@Test
	void anOpenUnderWayIsSharedByTheNextOpenOfTheConnection() {
		ConnectionNode stored = save("twice", "secret");
		// The first open is not awaited; the second starts while the first is underway and must
		// yield the same node.
		CompletableFuture<OpenConnectionNode> first = view.open(stored);
		OpenConnectionNode second = await(view.open(stored));
		assertSame(await(first), second);
		// A ping through the shared node's client shows that the connection it holds is usable.
		second.getConnectionInfo().getClient().getDatabase("admin").runCommand(new Document("ping", 1));
	}

	@Test
	void replicaSetMemberOpensAsItsOwnConnection() {
		// The second host, port 1, turns the connection into replica set rs0. Expanding the tree
		// creates the member items, whose first child is the ReplicaSetNode.
		ConnectionNode stored = save("rs", "secret", new ServerAddress("127.0.0.1", 1));
		view.getViewer().expandAll();
		ReplicaSetNode members = (ReplicaSetNode) ((org.eclipse.swt.widgets.TreeItem) view.getViewer().testFindItem(stored)).getItems()[0].getData();
		ServerNode first = (ServerNode) members.getChildren().get(0);
		OpenConnectionNode open = await(view.open(first));
		// A member opens as its own connection, named after the saved connection plus its host and
		// port, with only that host in its options.
		assertEquals("rs (127.0.0.1:" + stub.getPort() + ")", open.getName());
		assertEquals(List.of(new ServerAddress("127.0.0.1", stub.getPort()).toString()), open.getConnectionInfo().getOptions().getHosts().stream().map(Object::toString).toList());
		assertTrue(view.getRootNodes().contains(stored));
	}
}
