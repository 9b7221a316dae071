/*
 * Builds a tab that lists a collection's deleted or updated documents from its history, PAGE_SIZE
 * at a time, showing each entry's _id beside its previous and current state as JSON. start lists
 * the entries of the chosen action through a RemoteSource off the UI thread and replaces the
 * ChangeSync. Then showPage asks that sync for one range, and show fills the table back on the
 * display thread. loadAll swaps the entry list for the ids in the change log's record and starts
 * again at the first page. Controls go through run, so a restored tab whose connection failed only
 * repeats its failure text.
 */
package t3.dataman.gui.history;

import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.bson.Document;
import org.bson.codecs.DocumentCodec;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

import com.mongodb.MongoClientSettings;
import com.mongodb.MongoNamespace;

import app.core.sync.ChangeSync;
import app.core.sync.SyncContext;
import t3.core.HistoryRecord;
import t3.core.history.connection.mongo.RemoteConnectionFactory;
import t3.core.history.entry.RecordAction;
import t3.core.history.source.RemoteSource;
import t3.core.history.source.SourceException;
import t3.core.request.SyncAction;
import t3.core.request.SyncRequest;
import t3.data.collection.SyncCollectionInfo;
import t3.data.collection.SyncSortOrder;
import t3.data.result.entry.SyncEntry;
import t3.data.result.model.ProcessResult;
import t3.dataman.gui.MainWindow;
import t3.utils.connectiontree.HistoryNode;
import t3.utils.connman.ConnectionInfo;
import t3.utils.state.RestoreContext;
import t3.utils.state.TabState;
import t3.utils.swt.SwtHelper;
import t3.utils.swt.tabs.ConnectionTab;

/**
 * The Collection History of a collection: pages through its deleted or updated documents, newest first, each with its
 * previous state beside the current one; Load All goes through the whole history and then shows the changes it logged.
 */
public class CollectionHistoryTab extends ConnectionTab {

	/**
	 * Rows per page, and the step Previous and Next move offset by.
	 */
	static final int PAGE_SIZE = 20;

	private final Combo action;
	private final Button fromHistory;
	private final Button previous;
	private final Button next;
	private final Label status;
	private final Table table;
	private ChangeSync sync;
	/**
	 * The entries the pages are cut from, indexed by offset; start and loadAll replace it.
	 */
	private List<SyncEntry> entries = List.of();
	private int offset;
	/**
	 * Suffix for the status text: empty for a normal listing, and describing the change log after
	 * Load All.
	 */
	private String source = "";
	/** Why the restored tab's connection could not be opened, or null. */
	private String failure;

	CollectionHistoryTab(Composite parent, ConnectionInfo connection) {
		super(parent, SWT.NONE, connection);
		// Five columns, so the combo plus the checkbox (span 4) fill the first row and the five
		// buttons the second; the table and status span all five.
		GridLayoutFactory.fillDefaults().numColumns(5).margins(4, 4).applyTo(this);
		action = new Combo(this, SWT.READ_ONLY);
		action.setItems("Deleted documents", "Updated documents");
		action.select(0);
		registerWidget(action, "action");
		fromHistory = new Button(this, SWT.CHECK);
		fromHistory.setText("States from the history only");
		fromHistory.setToolTipText("Updated documents: take the current state from the history, not the collection");
		GridDataFactory.fillDefaults().span(4, 1).applyTo(fromHistory);
		registerWidget(fromHistory, "fromHistory");
		// Refresh lists again with the current action and checkbox.
		button("Refresh", () -> start(getConnectionInfo()));
		previous = button("< Previous", () -> showPage(offset - PAGE_SIZE));
		next = button("Next >", () -> showPage(offset + PAGE_SIZE));
		button("Load All", this::loadAll);
		button("Cancel", () -> sync.cancel());
		table = new Table(this, SWT.BORDER | SWT.FULL_SELECTION | SWT.MULTI);
		table.setHeaderVisible(true);
		table.setLinesVisible(true);
		for (String title : new String[] { "_id", "Previous", "Current" }) {
			new TableColumn(table, SWT.NONE).setText(title);
		}
		GridDataFactory.fillDefaults().grab(true, true).span(5, 1).applyTo(table);
		status = new Label(this, SWT.NONE);
		GridDataFactory.fillDefaults().grab(true, false).span(5, 1).applyTo(status);
		// Changing the action or the checkbox lists again from the start, since the entries depend
		// on both.
		action.addListener(SWT.Selection, e -> run(() -> start(getConnectionInfo())));
		fromHistory.addListener(SWT.Selection, e -> run(() -> start(getConnectionInfo())));
		// A sync still held when the tab is disposed is cancelled.
		addDisposeListener(e -> {
			if (sync != null) {
				sync.cancel();
			}
		});
	}

	private CollectionHistoryTab(TabState state, RestoreContext context) {
		// The widgets are built with no connection yet; restoreConnection supplies it, then titles
		// the tab and starts the listing.
		this((Composite) context.get("parent"), null);
		markRestored();
		restoreConnection(state, connection -> {
			setTitle("History " + getCollectionName());
			start(connection);
		});
	}

	@Override
	protected void connectionFailed(Throwable error) {
		// Kept so that every later control press shows this text instead of running its task (see
		// run).
		failure = "The connection could not be opened: " + error.getCause().getMessage();
		status.setText(failure);
	}

	private Button button(String text, Runnable action) {
		Button button = new Button(this, SWT.PUSH);
		button.setText(text);
		button.addListener(SWT.Selection, e -> run(action));
		return button;
	}

	/** Runs the task of a control; a tab whose connection could not be opened says so instead. */
	private void run(Runnable task) {
		if (failure != null) {
			status.setText(failure);
		} else {
			task.run();
		}
	}

	/** Opens the tab of the history node in the main window. */
	public static void open(HistoryNode node) {
		open(MainWindow.getInstance().getTabFolder(), node.getConnectionInfo(), node.getDatabase().getName(), node.getName());
	}

	/** Opens a tab on the folder and shows the first page of the collection's deleted documents. */
	public static CollectionHistoryTab open(Composite folder, ConnectionInfo connection, String databaseName, String collectionName) {
		CollectionHistoryTab tab = new CollectionHistoryTab(folder, connection);
		// Set before start, which builds its namespace from the database and collection names.
		tab.setNamespace(databaseName, collectionName);
		tab.setTitle("History " + collectionName);
		tab.initialize();
		tab.start(connection);
		return tab;
	}

	/** Lists the entries of the chosen action anew and shows the first page. */
	CompletableFuture<?> start(ConnectionInfo connection) {
		// A sync left from an earlier start is cancelled before it is replaced.
		if (sync != null) {
			sync.cancel();
		}
		// The combo index picks the SyncAction, so the items follow the order of
		// SyncAction.values(): index 0 for deleted documents and 1 for updated ones.
		SyncAction syncAction = SyncAction.values()[action.getSelectionIndex()];
		SyncCollectionInfo info = new SyncCollectionInfo(new MongoNamespace(getDatabaseName(), getCollectionName()),
				SyncSortOrder.NEWEST_FIRST);
		try {
			// The checkbox state goes into the context, so when it is checked the current state of
			// an updated document comes from the history.
			sync = new ChangeSync(new SyncContext(connection, info, syncAction, fromHistory.getSelection(), new SyncRequest(0),
					new Document()));
		} catch (SourceException e) {
			status.setText("Failed: " + e.getMessage());
			// A failure to build the sync ends here with a failed future, before any history is
			// read.
			return CompletableFuture.failedFuture(e);
		}
		RemoteSource history = new RemoteSource(new RemoteConnectionFactory(connection, getDatabaseName()));
		status.setText("Reading the history...");
		return CompletableFuture
				.supplyAsync(() -> history.listEntries(getCollectionName(), RecordAction.valueOf(syncAction.name()), info.getSortOrder()))
				.whenComplete((list, error) -> {
					// An error from supplyAsync arrives wrapped in a CompletionException, so its
					// cause holds the listing's message. The failure also skips the thenCompose
					// step, which leaves entries unchanged and fails the returned future.
					if (error != null) {
						SwtHelper.runOnDisplay(this, () -> status.setText("Failed: " + error.getCause().getMessage()));
					}
				})
				.thenComposeAsync(list -> {
					// This runs on the display thread because asyncExec is the executor, so fields
					// and widgets are touched there. source is cleared because the list no longer
					// comes from the change log.
					entries = list;
					source = "";
					return showPage(0);
				}, getDisplay()::asyncExec);
	}

	/** Shows the entries from offset on, with their previous and current states. */
	CompletableFuture<?> showPage(int offset) {
		// Stored at once, so Previous and Next step from the page requested even while it loads.
		this.offset = offset;
		status.setText("Loading...");
		CompletableFuture<?> page = sync.syncRange(offset, PAGE_SIZE, entries);
		// The table is updated on the display thread; the returned future is the sync's own, not
		// the display update.
		page.whenComplete((results, error) -> SwtHelper.runOnDisplay(this, () -> {
			if (error != null) {
				status.setText("Failed: " + error.getMessage());
			} else {
				show(offset, (List<?>) results);
			}
		}));
		return page;
	}

	private void show(int offset, List<?> results) {
		table.removeAll();
		for (Object result : results) {
			ProcessResult row = (ProcessResult) result;
			new TableItem(table, SWT.NONE).setText(new String[] { String.valueOf(row.getEntry().getId()), json(row.getPrevious()),
					json(row.getCurrent()) });
		}
		for (TableColumn column : table.getColumns()) {
			column.pack();
		}
		// Example: at offset 80 with 95 entries and 15 results, Previous is on, Next is off
		// because 100 is not below 95, and the status reads Entries 81-95 of 95.
		previous.setEnabled(offset > 0);
		next.setEnabled(offset + PAGE_SIZE < entries.size());
		status.setText(entries.isEmpty() ? "No entries" + source
				: "Entries " + (offset + 1) + "-" + (offset + results.size()) + " of " + entries.size() + source);
	}

	private static String json(Document document) {
		// Documents are rendered as JSON with the driver's default codecs, and a missing state
		// shows as (none).
		return document == null ? "(none)" : document.toJson(new DocumentCodec(MongoClientSettings.getDefaultCodecRegistry()));
	}

	/** Goes through the whole history; the page then shows the changes of the log. */
	CompletableFuture<?> loadAll() {
		status.setText("Loading all...");
		// This uses the sync made by the last start, so that start's action and checkbox apply.
		CompletableFuture<?> all = sync.syncAll();
		all.whenComplete((record, error) -> SwtHelper.runOnDisplay(this, () -> {
			if (error != null) {
				status.setText("Load all failed: " + error.getMessage());
			} else {
				// The ids of the change log's keys replace the entries, and the first page is
				// synced again from them.
				entries = ((HistoryRecord) record).getChanges().stream().map(key -> new SyncEntry(key.getId())).toList();
				source = " from the change log, fields " + ((HistoryRecord) record).getEntries();
				showPage(0);
			}
		}));
		return all;
	}

	Combo getAction() {
		return action;
	}

	Table getTable() {
		return table;
	}

	String getStatus() {
		return status.getText();
	}

	@Override
	public TabState getState() {
		TabState state = new TabState();
		// Stores the connection and tab state that the restoring constructor reads back through
		// restoreConnection.
		saveConnectionState(state);
		saveTabState(state);
		return state;
	}
}
