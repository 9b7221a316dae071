/*
 * Drives DocumentsPanel, the collection view, against a MongoStub seeded with two documents in
 * shop.items, through a real MongoClient and an SWT shell. Each test starts a fresh stub and
 * client and opens the panel with open(), which runs the first query and pumps UI events until
 * both documents load. The tests then exercise querying, inserting, editing, deleting, copying,
 * JSON display and tool bar layout. Asynchronous results are awaited with waitFor, which
 * dispatches SWT events on the test thread for up to 60 seconds, and modal dialogs are answered by
 * an asyncExec posted before the call that opens them. Edits and deletes are checked in the
 * collection and in its items.history collection.
 */
package utils.docsview;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.Date;
import java.util.HexFormat;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.bson.BsonBinarySubType;
import org.bson.BsonTimestamp;
import org.bson.BsonUndefined;
import org.bson.Document;
import org.bson.types.Binary;
import org.bson.types.Symbol;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.mongodb.DBRef;
import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;
import com.mongodb.client.MongoCollection;

import stubs.mongo.MongoStub;
import t3.common.dialogs.DialogOptions;
import t3.dataman.gui.Application;
import t3.dataman.gui.DataManApp;
import t3.dataman.gui.MainWindow;
import t3.dataman.gui.history.CollectionHistoryTab;
import t3.dataman.gui.intellishell.IntelliShellTab;
import t3.utils.connman.hosts.ServerAddress;
import t3.utils.connman.ssl.SslOptions;
import t3.utils.security.secrets.SecretValue;
import t3.utils.settings.ShortcutChangeNotifier;
import t3.utils.connman.ConnectionInfo;
import t3.utils.connman.ConnectionOptions;
import t3.utils.format.ShellJsonWriter;

/** The collection tab against the MongoDB stand-in. */
class DocumentsPanelTest {

	private MongoStub stub;
	private MongoClient client;
	private MongoCollection<Document> collection;
	private Display display;
	private Shell shell;

	@BeforeEach
	void start() {
		stub = MongoStub.start(0);
		client = MongoClients.create(stub.getConnectionString());
		collection = client.getDatabase("shop").getCollection("items");
		// Document 2 holds values whose display needs special handling: a date, a timestamp, a
		// null, a DBRef and a long above 2^53.
		collection.insertMany(List.of(new Document("_id", 1).append("name", "one").append("tags", Arrays.asList("a", "b")),
				new Document("_id", 2).append("name", "two").append("when", new Date(1622133187000L))
						.append("ts", new BsonTimestamp(1614608304, 3)).append("none", null)
						.append("ref", new DBRef("people", 5)).append("n", 9007199254740993L)));
		display = Display.getDefault();
		shell = new Shell(display);
	}

	@AfterEach
	void stop() {
		shell.dispose();
		client.close();
		stub.stop();
	}

	private DocumentsPanel open(boolean readOnly) {
		ConnectionOptions options = new ConnectionOptions();
		options.setReadOnly(readOnly);
		// The panel uses the test's own client, so its writes can be read back through collection.
		DocumentsPanel panel = new DocumentsPanel(shell, new ConnectionInfo(options, client), "shop", "items");
		panel.runQuery();
		// The first query is asynchronous; open returns only once both seeded documents are
		// loaded.
		waitFor(() -> panel.getDocuments().size() == 2);
		return panel;
	}

	private void waitFor(BooleanSupplier condition) {
		// Fails with an assertion after 60 seconds.
		long end = System.currentTimeMillis() + 60000;
		while (!condition.getAsBoolean()) {
			assertTrue(System.currentTimeMillis() < end, "timed out");
			// When no event is pending, a 20 ms timer wakes sleep, so the condition is rechecked
			// at least that often even when nothing else posts an event.
			if (!display.readAndDispatch()) {
				display.timerExec(20, () -> {
				});
				display.sleep();
			}
		}
	}

	private static ValueNode field(DocumentsPanel panel, int id, String name) {
		// The viewer's input is a map of top-level nodes; the document is found by its _id node
		// id, then the field by name among its children.
		ValueNode root = ((java.util.Map<?, ?>) panel.getViewer().getInput()).values().stream().map(ValueNode.class::cast)
				.filter(n -> n.getId().equals(ValueNode.idOf(id))).findFirst().orElseThrow();
		return root.getChildren().stream().filter(n -> n.getModel().getName().equals(name)).findFirst().orElseThrow();
	}

	@Test
	void queryRunsWithItsFilterAndInsertAddsADocument() {
		DocumentsPanel panel = open(false);
		// A filter on name one with no projection or sort leaves one document.
		panel.setQuery(new Document("name", "one"), null, null, 0, 10, find -> {
		});
		panel.runQuery();
		waitFor(() -> panel.getDocuments().size() == 1);
		assertEquals("[a, b]", field(panel, 1, "tags").getChildren().stream().map(n -> n.getModel().getValue().toString()).toList().toString());

		// The projection drops _id, so the rows have no key to update or delete them by.
		panel.setQuery(new Document(), new Document("_id", 0).append("name", 1), null, 0, 10, find -> {
		});
		panel.runQuery();
		waitFor(() -> panel.getDocuments().size() == 2); // every document without an _id shows
		assertEquals(List.of(new Document("name", "one"), new Document("name", "two")), panel.getDocuments());
		// a row without an _id can be neither updated nor deleted, and leaves no entry in the history
		ValueNode nameless = (ValueNode) ((java.util.Map<?, ?>) panel.getViewer().getInput()).values().iterator().next();
		// The update fails before reaching the server: the status is set right away and the value
		// stays one.
		panel.updateValue(nameless.getChildren().get(0), "uno");
		assertEquals(List.of("Update failed: the document has no _id to find it by", "one"),
				List.of(panel.getStatus(), nameless.getChildren().get(0).getModel().getValue()));
		panel.getViewer().setSelection(new StructuredSelection(nameless));
		// The confirm dialog blocks inside deleteSelected, so the click on Delete is posted first
		// and runs once the dialog's event loop dispatches it.
		display.asyncExec(() -> find(Arrays.stream(display.getShells()).filter(s -> "Delete Documents".equals(s.getText())).findFirst().orElseThrow(),
				"Delete").notifyListeners(SWT.Selection, null));
		panel.deleteSelected();
		// The selected row has no _id, so nothing is deleted; the counts below show both documents
		// remain and no history entry was written.
		waitFor(() -> panel.getStatus().equals("Deleted 0 documents"));
		assertEquals(List.of(2L, 0L), List.of(collection.countDocuments(), client.getDatabase("shop").getCollection("items.history").countDocuments()));

		panel.setQuery(new Document(), null, new Document("_id", -1), 0, 10, find -> {
		});
		// With the sort on _id descending, the inserted document 3 comes first after the refresh.
		panel.insert(new Document("_id", 3).append("name", "three"));
		waitFor(() -> panel.getDocuments().size() == 3);
		assertEquals(3, panel.getDocuments().get(0).get("_id"));
	}

	@Test
	void editedValueIsSavedAndAFailedUpdateReverts() {
		DocumentsPanel panel = open(false);
		panel.updateValue(field(panel, 1, "name"), "uno");
		// Updates run asynchronously; a status starting with Updated marks completion.
		waitFor(() -> panel.getStatus().startsWith("Updated"));
		assertEquals("uno", collection.find(new Document("_id", 1)).first().get("name"));
		assertEquals("uno", field(panel, 1, "name").getModel().getValue());
		Document edit = client.getDatabase("shop").getCollection("items.history").find().first();
		// The history entry keeps the document before the edit under document and the result under
		// after.
		assertEquals(List.of("one", "uno"), List.of(edit.get("document", Document.class).get("name"), edit.get("after", Document.class).get("name")));

		// A document deleted since the query is not found: the view shows it as it was.
		collection.deleteOne(new Document("_id", 2));
		panel.updateValue(field(panel, 2, "name"), "zwei");
		// The update filters on the row's _id, and with no match the status names the filter it
		// used.
		waitFor(() -> panel.getStatus().equals("Update failed: no document matched {\"_id\": 2}"));
		assertEquals("two", field(panel, 2, "name").getModel().getValue());

		// The _id of a document cannot change: the server refuses and the view shows the document as it was.
		panel.updateValue(field(panel, 1, "_id"), "7");
		// The view applies the edit at once, the text 7 becoming the integer 7, before the server
		// answers.
		assertEquals(7, field(panel, 1, "_id").getModel().getValue());
		waitFor(() -> panel.getStatus().startsWith("Update failed"));
		// After the refusal the view reverts to the original _id.
		assertEquals(1, field(panel, 1, "_id").getModel().getValue());
	}

	@Test
	void uuidValuesAreFoundAndEditedAsStored() {
		// Sixteen zero bytes with the standard UUID subtype.
		Binary uuid = new Binary(BsonBinarySubType.UUID_STANDARD, new byte[16]);
		collection.updateOne(new Document("_id", 1), new Document("$set", new Document("uuid", uuid)));
		DocumentsPanel panel = open(false);
		panel.setQuery(new Document("uuid", uuid), null, null, 0, 10, find -> {
		});
		panel.runQuery();
		waitFor(() -> panel.getDocuments().size() == 1);
		// The UUID text is stored as standard-subtype binary whose bytes are the hex digits of the
		// string without dashes, as checked below.
		panel.updateValue(field(panel, 1, "uuid"), "UUID(\"0e3b6a5c-1111-2222-3333-444455556666\")");
		waitFor(() -> panel.getStatus().startsWith("Updated"));
		assertEquals(new Binary(BsonBinarySubType.UUID_STANDARD, HexFormat.of().parseHex("0e3b6a5c111122223333444455556666")),
				collection.find(new Document("_id", 1)).first().get("uuid"));
	}

	@Test
	void deleteAsksThenRemovesTheSelectedDocument() {
		DocumentsPanel panel = open(false);
		// Selecting one field node deletes the whole document that contains it.
		panel.getViewer().setSelection(new StructuredSelection(field(panel, 2, "name")));
		display.asyncExec(() -> {
			Shell dialog = Arrays.stream(display.getShells()).filter(s -> "Delete Documents".equals(s.getText())).findFirst().orElseThrow();
			// With the default options the history checkbox is enabled and checked.
			Button history = find(dialog, "Add documents deleted through this operation to Collection History.");
			assertTrue(history.getEnabled() && history.getSelection());
			find(dialog, "Delete").notifyListeners(SWT.Selection, null);
		});
		panel.deleteSelected();
		waitFor(() -> panel.getDocuments().size() == 1);
		assertEquals(1, collection.countDocuments());
		// The deleted document is copied into items.history under document.
		assertEquals("two", client.getDatabase("shop").getCollection("items.history").find().first().get("document", Document.class).get("name"));

		// with adding off, the checkbox can still turn it on
		DeleteConfirmDialog off = new DeleteConfirmDialog(shell, "Delete Documents", "", new String[] { "Delete" }, new DialogOptions(true, true, true, false));
		// A non-blocking open lets the test inspect the dialog and close it itself.
		off.setBlockOnOpen(false);
		off.open();
		Button history = find(off.getShell(), "Add documents deleted through this operation to Collection History.");
		assertTrue(history.getEnabled() && !history.getSelection());
		off.close();
	}

	@Test
	void copiesAsJavaAndShowsJsonWithTheShellTemplates() {
		DocumentsPanel panel = open(false);
		panel.getViewer().setSelection(new StructuredSelection(field(panel, 2, "ts")));
		// Copy as Java writes the timestamp as a BsonTimestamp constructor call with its seconds
		// and increment.
		assertTrue(panel.copyAsJava().contains(".append(\"ts\", new BsonTimestamp(1614608304, 3))"));
		ValueNode ref = field(panel, 2, "ref");
		// Label column 1 gives the DBRef value as shell JSON and column 2 its type name.
		assertEquals("{\"$ref\": \"people\", \"$id\": 5} Dbref", ((ColumnLabelProvider) panel.getViewer().getLabelProvider(1)).getText(ref) + " "
				+ ((ColumnLabelProvider) panel.getViewer().getLabelProvider(2)).getText(ref));

		Shell dialog = panel.viewJson().getShell();
		// The first StyledText in the JSON dialog holds the whole rendered document.
		String json = ((StyledText) findControl(dialog, StyledText.class, null)).getText();
		for (String value : List.of("ISODate(\"2021-05-27T16:33:07Z\")", "Timestamp(1614608304, 3)", "\"none\": null", "\"$ref\": \"people\"")) {
			assertTrue(json.contains(value), json);
		}
		dialog.close();
		// The stand-in keeps no symbols and turns undefined into null.
		assertEquals("{\"sym\": Symbol(\"EUR\"), \"undef\": undefined}",
				new ShellJsonWriter().write(new Document("sym", new Symbol("EUR")).append("undef", new BsonUndefined()), false));
	}

	@Test
	void readOnlyConnectionShowsNoEditActions() {
		Composite tools = findControl(open(true), ToolBar.class, null).getParent();
		// A read-only connection hides the edit tools: each tool bar's first item is one of these
		// four, in this order.
		assertEquals("[Refresh, Copy as Java, View JSON, Visual Explain]",
				Arrays.stream(tools.getChildren()).map(tool -> ((ToolBar) tool).getItem(0).getText()).toList().toString());
	}

	@Test
	void everyActionShowsAtTheDefaultWindowSize(@TempDir Path home) {
		// The full application writes settings, so the file is placed in the temporary directory.
		System.setProperty(ShortcutChangeNotifier.FILE_PROPERTY, home.resolve("settings.properties").toString());
		MainWindow window = DataManApp.start(display);
		try {
			ConnectionInfo connection = new ConnectionInfo(new ConnectionOptions(), client);
			DocumentsPanel panel = DocumentsPanel.open(connection, "shop", "items");
			waitFor(() -> panel.getDocuments().size() == 2);
			for (Control tools : findControl(panel, ToolBar.class, null).getParent().getChildren()) {
				for (ToolItem item : tools instanceof ToolBar bar ? bar.getItems() : new ToolItem[0]) {
					// Each tool item must lie fully inside its tool bar and every ancestor at the
					// default window size.
					assertTrue(shows(tools, item.getBounds()), item.getText());
				}
			}
			CollectionHistoryTab history = CollectionHistoryTab.open(window.getTabFolder(), connection, "shop", "items");
			for (Control button : history.getChildren()) {
				// Only the history tab's buttons are checked; other children pass.
				assertTrue(!(button instanceof Button) || shows(button, new Rectangle(0, 0, button.getSize().x, button.getSize().y)),
						button.toString());
			}
		} finally {
			// Tab controls are disposed before the main shell.
			Arrays.stream(window.getTabFolder().getItems()).forEach(item -> item.getControl().dispose());
			MainWindow.getShell().dispose();
		}
	}

	/** Whether all of the rectangle (in the control's coordinates) shows, inside the control and each of its parents. */
	private static boolean shows(Control control, Rectangle bounds) {
		// Maps into display coordinates so the rectangle can be compared with each ancestor's area
		// in the same space.
		Rectangle shown = control.getDisplay().map(control, null, bounds);
		for (Control parent = control; parent != null; parent = parent.getParent()) {
			Rectangle area = parent.getDisplay().map(parent, null, new Rectangle(0, 0, parent.getSize().x, parent.getSize().y));
			// An empty rectangle counts as not shown, and any part cut off by the control or a
			// parent fails the check.
			if (shown.isEmpty() || !area.intersection(shown).equals(shown)) {
				return false;
			}
		}
		return true;
	}

	@Test
	void findRedirectedFromTheIntelliShellOpensInACollectionTab(@TempDir Path home) {
		System.setProperty(ShortcutChangeNotifier.FILE_PROPERTY, home.resolve("settings.properties").toString());
		MainWindow window = DataManApp.start(display);
		try {
			ConnectionOptions options = new ConnectionOptions();
			options.setName("stub");
			options.setHosts(List.of(new ServerAddress("127.0.0.1", stub.getPort())));
			// As from the menu of a saved connection: the shell logs in by itself, the collection tab opens the connection.
			Application.getInstance().getConnectionTreeView().addConnection(options, new SslOptions(), new SecretValue());
			// The shell gets connection info with no client and logs in from the saved options
			// itself.
			IntelliShellTab shell = IntelliShellTab.open(new ConnectionInfo(options, null), "shop", false);
			waitFor(() -> shell.getStatusLine().startsWith("Host:"));
			// Only document 2 has this n, given as a quoted NumberLong so 2^53 + 1 is not rounded;
			// the descending sort and limit 1 also select document 2.
			shell.getEditor().setText("db.items.find({name: {$ne: 'x'}, n: NumberLong('9007199254740993')}, {name: 1}).sort({_id: -1}).limit(1).maxTimeMS(5000)");
			Event run = new Event();
			run.keyCode = SWT.CR;
			run.stateMask = SWT.MOD1;
			// Mod1+Enter runs the editor text; the find is expected to appear in a new collection
			// tab rather than in the shell output.
			shell.getEditor().notifyListeners(SWT.KeyDown, run);
			waitFor(() -> window.getTabFolder().getSelection().getControl() instanceof DocumentsPanel panel
					&& panel.getDocuments().size() == 1);
			DocumentsPanel panel = (DocumentsPanel) window.getTabFolder().getSelection().getControl();
			// The projection {name: 1} keeps only _id and name.
			assertEquals(new Document("_id", 2).append("name", "two"), panel.getDocuments().get(0));
			shell.dispose();
		} finally {
			Arrays.stream(window.getTabFolder().getItems()).forEach(item -> item.getControl().dispose());
			MainWindow.getShell().dispose();
		}
	}

	private static Button find(Composite parent, String text) {
		return (Button) findControl(parent, Button.class, text);
	}

	private static Control findControl(Composite parent, Class<?> type, String text) {
		for (Control child : parent.getChildren()) {
			// A text match casts the child to Button, so a non-null text works only when type is
			// Button.
			if (type.isInstance(child) && (text == null || text.equals(((Button) child).getText()))) {
				return child;
			}
			// Searches depth first and returns the first match in child order.
			if (child instanceof Composite composite) {
				Control found = findControl(composite, type, text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
