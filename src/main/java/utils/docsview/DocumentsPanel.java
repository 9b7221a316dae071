/*
 * Builds a collection tab with query fields on top, a wrapping row of action buttons mirrored in
 * the tree's context menu, and a tree with Key, Value and Type columns over the inherited
 * documents map. runQuery parses the fields on the UI thread, runs the find in a background future
 * and hands the result back through SwtHelper.runOnDisplay; only the newest run is shown. Edits,
 * inserts and deletes also run in the background and end by redrawing rows or rerunning the query.
 * The private (TabState, RestoreContext) constructor is the one ConnectionTab.restoreTab looks up
 * to rebuild a saved tab.
 */
package utils.docsview;

import com.mongodb.client.FindIterable;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.Updates;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.text.WordUtils;
import org.bson.BsonDocument;
import org.bson.BsonString;
import org.bson.Document;
import org.bson.codecs.DocumentCodec;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.ColumnViewerEditor;
import org.eclipse.jface.viewers.ColumnViewerEditorActivationEvent;
import org.eclipse.jface.viewers.ColumnViewerEditorActivationStrategy;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.TreeViewerColumn;
import org.eclipse.jface.viewers.TreeViewerEditor;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

import t3.dataman.gui.MainWindow;
import t3.utils.Diagnostics;
import t3.utils.Feature;
import t3.utils.plan.view.VisualExplainTab;
import t3.desktop.views.panels.DocumentsPanelBase;
import t3.utils.bsonjava.BsonJavaSerializer;
import t3.utils.connman.ConnectionInfo;
import t3.utils.document.DocumentModel;
import t3.utils.document.DocumentObject;
import t3.utils.document.FieldType;
import t3.common.dialogs.DialogOptions;
import t3.core.history.connection.mongo.RemoteConnectionFactory;
import t3.core.history.source.RemoteSource;
import t3.utils.format.ShellJsonWriter;
import t3.utils.shell.ShellFindQueryInfo;
import t3.utils.state.RestoreContext;
import t3.utils.state.TabState;
import t3.utils.swt.SwtHelper;
import t3.utils.y.g.a.FormatterFactory;

/**
 * The collection tab: the documents a query finds, as trees of fields with their values and types, and the
 * actions on them that the connection allows ({@link CollectionFeatures}).
 */
public class DocumentsPanel extends DocumentsPanelBase implements ViewerPane, FieldEditorHost {

	private final String databaseName;
	private final String collectionName;
	private final DatabaseConnection database = new DatabaseConnection();
	/**
	 * Decides which actions get a button and a menu item; it is set only in the constructor,
	 * before the actions are added.
	 */
	private final CollectionFeatures features;
	private final ShellJsonWriter jsonWriter = new ShellJsonWriter();
	private final Text filterText;
	private final Text projectionText;
	private final Text sortText;
	private final Text skipText;
	private final Text limitText;
	private final TreeViewer viewer;
	private final Label status;
	/**
	 * Holds the row whose Value cell is being edited, so that ValueEditingSupport.setValue acts
	 * only on the row its getValue handed out.
	 */
	private final ValueHolder editing = new ValueHolder();
	/**
	 * The modes combo uses the enum ordinal as its selection index.
	 */
	private ValueDisplayMode displayMode = ValueDisplayMode.COMPACT;
	/**
	 * Cursor options applied to every find this tab runs; it does nothing until setQuery sets one.
	 */
	private Consumer<FindIterable<Document>> findOptions = find -> {
	};
	/**
	 * Parsed from the fields by runQuery; the background find works on copies of these values.
	 */
	private Document filter = new Document();
	private Document projection = new Document();
	private Document sort = new Document();
	private int skip;
	/**
	 * 50 matches the Limit field's initial text and is the page size a redirected find without a
	 * limit gets.
	 */
	private int limit = 50;
	/** The number of the query last run; only its result is shown. */
	private int queryRun;

	public DocumentsPanel(Composite parent, ConnectionInfo connectionInfo, String databaseName, String collectionName) {
		// Read-only comes from the connection's options and decides whether the collection is
		// modifiable.
		this(parent, connectionInfo, databaseName, collectionName, connectionInfo.getOptions().isReadOnly());
	}

	/**
	 * Makes the tab again at the start of the program, with the query it had; it runs once its connection is open.
	 */
	private DocumentsPanel(TabState state, RestoreContext context) {
		// The parent is the folder that ConnectionTab.restoreTab put in the context. The
		// connection is null until restoreConnection finds it, and read-only comes from the saved
		// state.
		this((Composite) context.get("parent"), null, (String) state.get("databaseName"), (String) state.get("collectionName"),
				Boolean.TRUE.equals(state.get("readOnly")));
		markRestored();
		// Widgets are registered by this point, so restoreConnection fills the fields from the
		// state before runQuery runs on the found connection.
		restoreConnection(state, connection -> runQuery());
	}

	private DocumentsPanel(Composite parent, ConnectionInfo connectionInfo, String databaseName, String collectionName,
			boolean readOnly) {
		super(parent, connectionInfo);
		this.databaseName = databaseName;
		this.collectionName = collectionName;
		// On a restored tab the options are null here, since the connection is not known yet.
		features = new CollectionFeatures(null, connectionInfo == null ? null : connectionInfo.getOptions());
		// Add-document is not set here, so the Insert action depends on what isAddDoc returns for
		// these options.
		features.setModifiable(!readOnly);
		features.setEditValue(true);
		features.setDeleteDoc(true);
		features.setCopyDoc(true);
		features.setViewJson(true);
		features.setRefresh(true);
		setLayout(new GridLayout());

		Composite query = new Composite(this, SWT.NONE);
		// Nine columns: the Query label, its text spanning 7 and Run make 9. The next row has four
		// label-and-text pairs with spans 1, 1, 1 and 2, which also makes 9.
		query.setLayout(new GridLayout(9, false));
		GridDataFactory.fillDefaults().grab(true, false).applyTo(query);
		filterText = addField(query, "Query", "{}", 7);
		Button run = new Button(query, SWT.PUSH);
		run.setText("Run");
		run.addSelectionListener(new PanelActionListener(this));
		projectionText = addField(query, "Projection", "", 1);
		sortText = addField(query, "Sort", "", 1);
		skipText = addField(query, "Skip", "0", 1);
		limitText = addField(query, "Limit", "50", 2);

		Composite bar = new Composite(this, SWT.NONE);
		// Three columns: the wrapping actions, the Values label and the display mode combo.
		bar.setLayout(new GridLayout(3, false));
		GridDataFactory.fillDefaults().grab(true, false).applyTo(bar);
		// a row that wraps, of a tool bar for each action: a GTK tool bar cuts off the items that do not fit
		Composite toolBar = new Composite(bar, SWT.NONE);
		toolBar.setLayout(new RowLayout());
		GridDataFactory.fillDefaults().grab(true, false).applyTo(toolBar);
		new Label(bar, SWT.NONE).setText("Values");
		// Created before the actions because the context menu hangs on its tree; as the third
		// child of the panel, it lies below the bar.
		viewer = new TreeViewer(this, SWT.BORDER | SWT.MULTI | SWT.FULL_SELECTION);
		Menu menu = new Menu(viewer.getTree());
		viewer.getTree().setMenu(menu);
		addAction(toolBar, menu, "Refresh", features.isRefresh(), new PanelActionListener(this));
		addAction(toolBar, menu, "Insert Document...", features.isAddDoc(), new ActionSelectionListener(this::insertDocument));
		addAction(toolBar, menu, "Edit Value", features.isEditValue(), new ValueSelectionListener(this));
		addAction(toolBar, menu, "Delete Documents...", features.isDeleteDoc(), new ActionSelectionListener(this::deleteSelected));
		addAction(toolBar, menu, "Copy as Java", features.isCopyDoc(), new ActionSelectionListener(this::copyAsJava));
		addAction(toolBar, menu, "View JSON", features.isViewJson(), new ActionSelectionListener(this::viewJson));
		addAction(toolBar, menu, "Visual Explain", true, new ActionSelectionListener(this::visualExplain));
		// Modes are added in enum order, so a selection index maps back through values().
		Combo modes = new Combo(bar, SWT.READ_ONLY);
		for (ValueDisplayMode mode : ValueDisplayMode.values()) {
			modes.add(mode.getDescription());
		}
		modes.select(displayMode.ordinal());
		// These names become the "widget." keys of the tab state, so a restored tab gets its query
		// text back.
		registerWidget(filterText, "filter");
		registerWidget(projectionText, "projection");
		registerWidget(sortText, "sort");
		registerWidget(skipText, "skip");
		registerWidget(limitText, "limit");
		modes.addListener(SWT.Selection, e -> {
			displayMode = ValueDisplayMode.values()[modes.getSelectionIndex()];
			// refresh reruns the label providers, so displayText uses the new mode.
			viewer.refresh();
		});

		viewer.getTree().setHeaderVisible(true);
		viewer.getTree().setLinesVisible(true);
		GridDataFactory.fillDefaults().grab(true, true).applyTo(viewer.getTree());
		viewer.setContentProvider(new ITreeContentProvider() {
			@Override
			public Object[] getElements(Object input) {
				// Ignores the input and reads the documents map, so show only has to refill the
				// map and refresh.
				return documents.values().toArray();
			}

			@Override
			public Object[] getChildren(Object element) {
				return ((ValueNode) element).getChildren().toArray();
			}

			@Override
			public Object getParent(Object element) {
				return ((ValueNode) element).getParent();
			}

			@Override
			public boolean hasChildren(Object element) {
				return !((ValueNode) element).getChildren().isEmpty();
			}
		});
		addColumn("Key", 250, new TypeLabelProvider() {
			@Override
			public String getText(Object element) {
				ValueNode node = (ValueNode) element;
				// A document row has no field name, so the Key column shows its _id as the shell
				// writes it.
				return node.isRoot() ? valueText(node.getDocument().get("_id"), false) : node.getModel().getName();
			}

			@Override
			public Image getImage(Object element) {
				return imageFor(((ValueNode) element).getModel().getType());
			}
		});
		TreeViewerColumn valueColumn = addColumn("Value", 400, new ColumnLabelProvider() {
			@Override
			public String getText(Object element) {
				return displayText((ValueNode) element);
			}
		});
		addColumn("Type", 120, new ColumnLabelProvider() {
			@Override
			public String getText(Object element) {
				ValueNode node = (ValueNode) element;
				// For example, NUMBER_LONG shows as "Number Long".
				return node.isRoot() ? "Document" : WordUtils.capitalizeFully(node.getModel().getType().name().replace('_', ' '));
			}
		});
		valueColumn.setEditingSupport(new ValueEditingSupport());
		// A cell opens for editing only on a double-click on a selected row, or through
		// editElement from beginEdit; a single click does not open it.
		TreeViewerEditor.create(viewer, new ColumnViewerEditorActivationStrategy(viewer) {
			@Override
			protected boolean isEditorActivationEvent(ColumnViewerEditorActivationEvent event) {
				return event.eventType == ColumnViewerEditorActivationEvent.PROGRAMMATIC
						|| event.eventType == ColumnViewerEditorActivationEvent.MOUSE_DOUBLE_CLICK_SELECTION;
			}
		}, ColumnViewerEditor.DEFAULT);
		// The input only has to be set once and be non-null; getElements reads the map itself.
		viewer.setInput(documents);

		// Added last, so the status line sits under the tree.
		status = new Label(this, SWT.NONE);
		GridDataFactory.fillDefaults().grab(true, false).applyTo(status);
	}

	/**
	 * Opens a collection tab in the main window and runs its default query.
	 */
	public static DocumentsPanel open(ConnectionInfo connectionInfo, String databaseName, String collectionName) {
		DocumentsPanel panel = create(connectionInfo, databaseName, collectionName);
		// create has already shown and selected the tab, so the query runs in a visible tab.
		panel.runWhenConnected();
		return panel;
	}

	/**
	 * Runs the query; on a connection that is only saved (as an IntelliShell has it), first on the connection
	 * opened in the connections view.
	 */
	private void runWhenConnected() {
		// With a client the connection is open and the query can run now. Otherwise the
		// connection's id goes into a fresh state, and restoreConnection finds or opens that
		// connection. The state has no widget entries, so the query fields stay as they are.
		if (getConnectionInfo().getClient() != null) {
			runQuery();
		} else {
			TabState state = new TabState();
			saveConnectionState(state);
			restoreConnection(state, connection -> runQuery());
		}
	}

	private static DocumentsPanel create(ConnectionInfo connectionInfo, String databaseName, String collectionName) {
		CTabFolder folder = MainWindow.getInstance().getTabFolder();
		DocumentsPanel panel = new DocumentsPanel(folder, connectionInfo, databaseName, collectionName);
		// The title reads database.collection, e.g. "shop.orders".
		panel.setTitle(databaseName + "." + collectionName);
		panel.initialize();
		return panel;
	}

	/**
	 * Opens the result of a find that the IntelliShell redirected: a collection tab with the find's query, sort,
	 * skip, limit (a page when it has none) and cursor options.
	 */
	public static DocumentsPanel open(ConnectionInfo connectionInfo, ShellFindQueryInfo query) {
		DocumentsPanel panel = create(connectionInfo, query.getDatabase(), query.getCollection());
		panel.setQuery(query.getQuery(), query.getFields(), query.getSort(), query.getSkip(),
				query.getLimit() > 0 ? query.getLimit() : panel.limit, find -> {
					// Each option present in the shell's find is set on every find this tab runs
					// later, Refresh included.
					query.getMaxTimeMs().ifPresent(ms -> find.maxTime(ms, TimeUnit.MILLISECONDS));
					query.getNoCursorTimeout().ifPresent(on -> find.noCursorTimeout(on));
					query.getAllowPartialResults().ifPresent(on -> find.partial(on));
					query.getBatchSize().ifPresent(size -> find.batchSize(size));
					query.getCollation().ifPresent(collation -> find.collation(collation));
					query.getHint().ifPresent(hint -> {
						// A string hint names an index; any other hint is taken as a key-pattern
						// document.
						if (hint instanceof BsonString name) {
							find.hintString(name.getValue());
						} else {
							find.hint((BsonDocument) hint);
						}
					});
					query.getMax().ifPresent(max -> find.max(max));
					query.getMin().ifPresent(min -> find.min(min));
					query.getReturnKey().ifPresent(on -> find.returnKey(on));
					query.getShowRecordId().ifPresent(on -> find.showRecordId(on));
				});
		panel.runWhenConnected();
		return panel;
	}

	private Text addField(Composite parent, String label, String value, int span) {
		new Label(parent, SWT.NONE).setText(label);
		Text text = new Text(parent, SWT.BORDER);
		text.setText(value);
		// Pressing Enter in any field (DefaultSelection) runs the query.
		text.addListener(SWT.DefaultSelection, e -> runQuery());
		GridDataFactory.fillDefaults().grab(true, false).span(span, 1).applyTo(text);
		return text;
	}

	private void addAction(Composite toolBar, Menu menu, String text, boolean enabled, SelectionListener listener) {
		if (enabled) {
			// Each action gets its own ToolBar, so the RowLayout can wrap the actions one by one.
			// The same listener serves the tool item and the menu item, and a disabled feature
			// gets neither.
			ToolItem tool = new ToolItem(new ToolBar(toolBar, SWT.FLAT | SWT.RIGHT), SWT.PUSH);
			tool.setText(text);
			tool.addSelectionListener(listener);
			MenuItem item = new MenuItem(menu, SWT.PUSH);
			item.setText(text);
			item.addSelectionListener(listener);
		}
	}

	private TreeViewerColumn addColumn(String title, int width, ColumnLabelProvider labels) {
		TreeViewerColumn column = new TreeViewerColumn(viewer, SWT.NONE);
		column.getColumn().setText(title);
		column.getColumn().setWidth(width);
		column.setLabelProvider(labels);
		return column;
	}

	@Override
	public TabState getState() {
		TabState state = new TabState();
		// The connection goes in first; the names put next replace those that saveConnectionState
		// took from the base class with this tab's final fields.
		saveConnectionState(state);
		state.put("databaseName", databaseName);
		state.put("collectionName", collectionName);
		// Read back as read-only by the restore constructor.
		state.put("readOnly", !features.isModifiable());
		// Adds the class name, title and registered field texts that restoreTab and
		// restoreConnection use.
		saveTabState(state);
		return state;
	}

	/**
	 * Returns this tab's final field, not the base class's, which stays unset until setNamespace
	 * or restoreConnection sets it.
	 */
	@Override
	public String getDatabaseName() {
		return databaseName;
	}

	@Override
	public String getCollectionName() {
		return collectionName;
	}

	public CollectionFeatures getFeatures() {
		return features;
	}

	public TreeViewer getViewer() {
		return viewer;
	}

	public String getStatus() {
		return status.getText();
	}

	/** The documents shown, as the server last sent them. */
	public List<Document> getDocuments() {
		// The list is unmodifiable, since it comes from a stream's toList().
		return documents.values().stream().map(ValueNode::getDocument).toList();
	}

	/** The filter of the query last run. */
	public Document getFilter() {
		return filter;
	}

	public Document getProjection() {
		return projection;
	}

	public Document getSort() {
		return sort;
	}

	public int getSkip() {
		return skip;
	}

	public int getLimit() {
		return limit;
	}

	/**
	 * Sets the query of the tab, for example one redirected from the IntelliShell; options apply the cursor
	 * options beyond these (maxTimeMS, collation, hint, ...).
	 */
	public void setQuery(Document filter, Document projection, Document sort, int skip, int limit,
			Consumer<FindIterable<Document>> options) {
		// Only the fields change here; the query runs the next time runQuery is called, as open
		// does through runWhenConnected. A null filter shows as an empty document, and an empty
		// projection or sort as a blank field.
		filterText.setText(jsonWriter.write(filter == null ? new Document() : filter, false));
		projectionText.setText(projection == null || projection.isEmpty() ? "" : jsonWriter.write(projection, false));
		sortText.setText(sort == null || sort.isEmpty() ? "" : jsonWriter.write(sort, false));
		skipText.setText(Integer.toString(skip));
		limitText.setText(Integer.toString(limit));
		// Stays in force for all later runs until setQuery is called again.
		findOptions = options;
	}

	/**
	 * Opens the Visual Explain tab of the query in the query fields.
	 */
	private void visualExplain() {
		if (!Diagnostics.isFeatureAvailable(getShell(), Feature.VISUAL_EXPLAIN)) {
			return;
		}
		try {
			// Reads the fields afresh rather than the last run's values; a bad document or number
			// lands in the catch.
			VisualExplainTab.open(getParent(), getConnectionInfo(), databaseName, collectionName, parse(filterText.getText()),
					parse(sortText.getText()), parse(projectionText.getText()), Integer.parseInt(skipText.getText().trim()),
					Integer.parseInt(limitText.getText().trim()));
		} catch (RuntimeException e) {
			status.setText("Invalid query: " + e.getMessage());
		}
	}

	public void runQuery() {
		runQuery(null);
	}

	/** Runs the query; once its documents show, the status line says done, or how many there are when done is null. */
	private void runQuery(String done) {
		try {
			filter = parse(filterText.getText());
			projection = parse(projectionText.getText());
			sort = parse(sortText.getText());
			skip = Integer.parseInt(skipText.getText().trim());
			// NumberFormatException is a RuntimeException, so a skip or limit such as "ten" is
			// reported here too and no query runs.
			limit = Integer.parseInt(limitText.getText().trim());
		} catch (RuntimeException e) {
			status.setText("Invalid query: " + e.getMessage());
			return;
		}
		status.setText("Running...");
		// Copies for the background job, so a later run that reassigns the fields cannot change
		// this run's query.
		Document query = filter, fields = projection, order = sort;
		// Each run takes the next number, and only the run whose number is still current may show
		// its result. For example, run 1 is slow and run 2 shows first; when run 1's result
		// arrives, 1 ≠ 2 and it is dropped.
		int from = skip, count = limit, run = ++queryRun;
		schedule(new SilentCancellableTask(() -> {
			try {
				FindIterable<Document> find = collection().find(query).projection(fields).sort(order).skip(from).limit(count);
				// Applied after skip and limit on each run, so the options set by setQuery add to
				// this cursor.
				findOptions.accept(find);
				// Fetches every document into a list off the UI thread; the tree is touched only
				// inside runOnDisplay.
				List<Document> found = find.into(new ArrayList<>());
				SwtHelper.runOnDisplay(this, () -> {
					if (run == queryRun) {
						show(found);
						if (done != null) {
							status.setText(done);
						}
					}
				});
			} catch (RuntimeException e) {
				// A failure shows whatever its run number, so a later run's result can overwrite
				// it.
				SwtHelper.runOnDisplay(this, () -> status.setText("Query failed: " + e.getMessage()));
			}
		}));
		// Tells the SWT.Modify listeners at once, when the query starts, not when its result
		// arrives.
		fireStateChanged();
	}

	/** The document of the text; a UUID (binary subtype 4) stays Binary, which the client and the shell writer encode. */
	private static Document parse(String json) {
		// Blank text such as "  " gives an empty document, so an empty Projection or Sort field
		// means none.
		return StringUtils.isBlank(json) ? new Document() : Document.parse(json, new DocumentCodec());
	}

	/** The Collection History of the collection. */
	private RemoteSource history() {
		// Makes a new history source on each call, bound to this tab's connection and database.
		return new RemoteSource(new RemoteConnectionFactory(getConnectionInfo(), databaseName));
	}

	private MongoCollection<Document> collection() {
		return database.getCollection(getConnectionInfo(), databaseName, collectionName);
	}

	private void schedule(BackgroundJob job) {
		// The returned future is not kept, so each job catches its own RuntimeException and
		// reports it on the status line.
		CompletableFuture.runAsync(job::run);
	}

	private void show(List<Document> found) {
		// Emptied before filling, so the rows of the previous result disappear.
		documents.clear();
		for (Document document : found) {
			ValueNode root = new ValueNode(document);
			// Documents with an _id are keyed by root.getId(), others by the map's size at that
			// point: a second document without _id, after one with _id, gets "1". An equal key
			// replaces the earlier row.
			documents.put(document.containsKey("_id") ? root.getId() : String.valueOf(documents.size()), root);
		}
		viewer.refresh();
		// runQuery(done) then replaces this count with its own text.
		status.setText(found.size() + " documents");
	}

	private String displayText(ValueNode node) {
		DocumentModel model = node.getModel();
		boolean container = model instanceof DocumentObject || model.getType() == FieldType.ARRAY;
		// With the display mode off, containers show a size summary instead of their content, e.g.
		// "{ 3 fields }" or "[ 2 elements ]".
		if (container && displayMode.isOff()) {
			int size = model instanceof DocumentObject object ? object.getFields().size() : ((List<?>) model.getValue()).size();
			return model.getType() == FieldType.ARRAY ? "[ " + size + " elements ]" : "{ " + size + " fields }";
		}
		Object value = valueOf(node);
		// Strings show without quotes; all other values show in the shell's notation.
		String text = value instanceof String string ? string : valueText(value, false);
		int limit = displayMode.getSizeLimit();
		// A limit of 0 or less shows the whole text; with a limit of 10, a 15-character text shows
		// its first 10 characters followed by "...".
		return limit > 0 && text.length() > limit ? text.substring(0, limit) + "..." : text;
	}

	/** The value of a row as it is shown: as the server last sent it, or as edited. */
	private static Object valueOf(ValueNode node) {
		return toValue(node.getModel());
	}

	/**
	 * Rebuilds Documents and Lists from the model recursively, so a row shows the model's values,
	 * edited ones included.
	 */
	private static Object toValue(DocumentModel model) {
		if (model instanceof DocumentObject object) {
			Document document = new Document();
			object.getFields().forEach(field -> document.append(field.getName(), toValue(field)));
			return document;
		}
		if (model.getType() == FieldType.ARRAY) {
			return new ArrayList<>(((List<?>) model.getValue()).stream().map(e -> toValue((DocumentModel) e)).toList());
		}
		return model.getValue();
	}

	/** A value as the shell writes it, for example ISODate("2021-05-27T16:33:07Z"). */
	private String valueText(Object value, boolean indent) {
		// Wraps the value as field v, writes it, then keeps what lies between the first ':' and
		// the last '}'; a written {v: 5} gives 5.
		String json = jsonWriter.write(new Document("v", value), indent);
		return json.substring(json.indexOf(':') + 1, json.lastIndexOf('}')).trim();
	}

	@Override
	public void beginEdit(EditTarget target) {
		// The target is not used; editing opens on column 1, the Value column, of the first
		// selected field row.
		ValueNode node = firstSelected();
		if (node != null && !node.isRoot()) {
			viewer.editElement(node, 1);
		}
	}

	/**
	 * Sets the field to the value of the text, shows it at once and sends the update; the view goes back to the
	 * document as it was when the update fails.
	 */
	void updateValue(ValueNode node, String text) {
		Object value;
		try {
			// A string field takes the text as it is; any other type parses it as JSON, so 42
			// becomes {"v": 42} and gives Integer 42.
			value = node.getModel().getType() == FieldType.STRING ? text : parse("{\"v\": " + text + "}").get("v");
		} catch (RuntimeException e) {
			status.setText("Invalid value: " + e.getMessage());
			return;
		}
		ValueNode root = node.getRoot();
		// The update finds the document by _id, so a document without one cannot be changed.
		if (!root.getDocument().containsKey("_id")) {
			status.setText("Update failed: the document has no _id to find it by");
			return;
		}
		Object id = root.getDocument().get("_id");
		String path = node.getPath();
		// Edits a deep copy, so the root's document keeps the version the server sent.
		Document edited = (Document) copy(root.getDocument());
		// The path is split at dots, so "tags.1" sets element 1 of the tags list.
		setValue(edited, path.split("\\."), value);
		DocumentModel model = toModel("", edited);
		// The model keeps the root's id, so updateDocument can find the row again by it.
		model.setId(root.getId());
		// The new value shows at once, before the server answers.
		root.setModel(model);
		refreshDocument(root);
		status.setText("Updating...");
		DocumentUpdateTask task = new DocumentUpdateTask(database, this, "Updated " + path, model, root.getId());
		schedule(new SilentCancellableTask(() -> {
			try {
				// By default the driver returns the document as it was before the $set; a second
				// find fetches it as it is now, for the history.
				Document before = collection().findOneAndUpdate(Filters.eq("_id", id), Updates.set(path, value));
				Document after = collection().find(Filters.eq("_id", id)).first();
				// Null when no document has that _id any more, e.g. it was deleted elsewhere; this
				// counts as a failure.
				if (before == null || after == null) {
					throw new IllegalStateException("no document matched " + ValueNode.idOf(id));
				}
				// An exception while recording the history also goes to task.fail.
				history().recordUpdated(collectionName, before, after);
				task.complete(after);
			} catch (RuntimeException e) {
				task.fail(e);
			}
			SwtHelper.runOnDisplay(this, () -> {
				// task.run happens on the UI thread after either complete or fail; only a failure
				// sets the status here.
				task.run();
				if (!task.isSuccessful()) {
					status.setText("Update failed: " + task.getError().getMessage());
				}
			});
		}));
	}

	/**
	 * Copies Documents and Lists deeply and shares all other values, which is enough because
	 * setValue only replaces entries.
	 */
	private static Object copy(Object value) {
		if (value instanceof Document document) {
			Document copy = new Document();
			document.forEach((key, field) -> copy.append(key, copy(field)));
			return copy;
		}
		if (value instanceof List<?> list) {
			return new ArrayList<>(list.stream().map(DocumentsPanel::copy).toList());
		}
		return value;
	}

	@SuppressWarnings("unchecked")
	private static void setValue(Object container, String[] path, Object value) {
		// Walks all but the last path part, into a Document by key or a List by index: for
		// "a.2.b", it goes into a, then into a's element 2.
		for (int i = 0; i < path.length - 1; i++) {
			container = container instanceof Document document ? document.get(path[i])
					: ((List<?>) container).get(Integer.parseInt(path[i]));
		}
		String last = path[path.length - 1];
		// The last part is set as a key, or as a List index that must already exist, since
		// List.set does not grow the list.
		if (container instanceof Document document) {
			document.put(last, value);
		} else {
			((List<Object>) container).set(Integer.parseInt(last), value);
		}
	}

	@Override
	public void setResult(String title, Object result) {
		Document document = (Document) result;
		// Finds the row by the document's _id, in the key form that ValueNode.idOf gives, and
		// replaces its document; with no such row, only the status changes.
		ValueNode root = documents.get(ValueNode.idOf(document.get("_id")));
		if (root != null) {
			root.setDocument(document);
		}
		status.setText(title);
	}

	@Override
	public void updateDocument(DocumentModel document) {
		ValueNode root = documents.get(document.getId());
		if (root != null) {
			// Resets the row and redraws only that document.
			root.reset();
			refreshDocument(root);
		}
	}

	@Override
	public void finishUpdate() {
		// Puts the focus back on the tree after an update.
		viewer.getTree().setFocus();
	}

	@Override
	protected void refreshDocument(ValueNode root) {
		viewer.refresh(root);
	}

	private ValueNode firstSelected() {
		// Null when nothing is selected; callers check for it.
		return (ValueNode) ((IStructuredSelection) viewer.getSelection()).getFirstElement();
	}

	/** The documents of the selected rows. */
	private List<ValueNode> selectedDocuments() {
		// A set, so selecting several fields of one document counts that document once, in order
		// of first selection: two fields of A and the row of B give [A, B].
		Set<ValueNode> roots = new LinkedHashSet<>();
		for (Object node : ((IStructuredSelection) viewer.getSelection()).toList()) {
			roots.add(((ValueNode) node).getRoot());
		}
		return new ArrayList<>(roots);
	}

	void insertDocument() {
		// The validator returns null when the text parses and the error message otherwise.
		// InputDialog shows the message and keeps OK disabled while there is one, so blank text
		// cannot be confirmed.
		InputDialog dialog = new InputDialog(getShell(), "Insert Document", "The new document of " + collectionName + ":",
				"{\n  \n}", text -> {
					try {
						Document.parse(text);
						return null;
					} catch (RuntimeException e) {
						return e.getMessage();
					}
				}) {
			@Override
			protected int getInputTextStyle() {
				// A multi-line text, so a document can span several lines.
				return SWT.MULTI | SWT.BORDER | SWT.V_SCROLL;
			}

			@Override
			protected Control createDialogArea(Composite parent) {
				Control area = super.createDialogArea(parent);
				GridDataFactory.fillDefaults().grab(true, true).hint(400, 200).applyTo(getText());
				return area;
			}
		};
		if (dialog.open() == Window.OK) {
			// Parsed again with DocumentCodec, the same way the query fields are.
			insert(parse(dialog.getValue()));
		}
	}

	public void insert(Document document) {
		InsertDocumentTask task = new InsertDocumentTask(database, getConnectionInfo(), databaseName, collectionName, document);
		schedule(new SilentCancellableTask(() -> {
			try {
				// Runs off the UI thread; on success the query is rerun so the new document can
				// show.
				task.execute();
				SwtHelper.runOnDisplay(this, this::runQuery);
			} catch (RuntimeException e) {
				SwtHelper.runOnDisplay(this, () -> status.setText("Insert failed: " + e.getMessage()));
			}
		}));
	}

	void deleteSelected() {
		List<ValueNode> roots = selectedDocuments();
		if (roots.isEmpty()) {
			return;
		}
		// options is read in the job, after the dialog has closed, to decide whether to record the
		// deletion in the history.
		DialogOptions options = new DialogOptions(true, true, true, true);
		DeleteConfirmDialog dialog = new DeleteConfirmDialog(getShell(), "Delete Documents",
				"Delete the " + roots.size() + " selected documents from " + collectionName + "?",
				new String[] { "Delete", IDialogConstants.CANCEL_LABEL }, options);
		// 0 is the first button, "Delete"; any other result, closing the dialog included, cancels.
		if (dialog.open() != 0) {
			return;
		}
		// Only documents with an _id are recorded and deleted, because the delete matches by _id.
		List<Document> deletedDocuments = roots.stream().map(ValueNode::getDocument).filter(document -> document.containsKey("_id")).toList();
		List<Object> ids = deletedDocuments.stream().map(document -> document.get("_id")).toList();
		schedule(new SilentCancellableTask(() -> {
			try {
				if (options.isAddToHistory()) {
					history().recordDeleted(collectionName, deletedDocuments);
				}
				// One deleteMany with $in over all the ids; the count comes from the server.
				long deleted = collection().deleteMany(Filters.in("_id", ids)).getDeletedCount();
				// Reruns the query and, once its result shows, puts this text on the status line
				// in place of the count.
				SwtHelper.runOnDisplay(this, () -> runQuery("Deleted " + deleted + " documents"));
			} catch (RuntimeException e) {
				SwtHelper.runOnDisplay(this, () -> status.setText("Delete failed: " + e.getMessage()));
			}
		}));
	}

	/**
	 * Puts the selected document as Java driver code on the clipboard, and returns that code.
	 */
	public String copyAsJava() {
		ValueNode node = firstSelected();
		if (node == null) {
			return null;
		}
		BsonJavaSerializer serializer = new BsonJavaSerializer(FormatterFactory.newIndentFormatter());
		// Uses the whole document of the selected row, even when a field row is selected.
		String expression = serializer.serialize(node.getRoot().getDocument());
		StringBuilder code = new StringBuilder();
		// Each import goes on its own line, followed by a blank line and the Document declaration.
		serializer.getImports().forEach(name -> code.append("import ").append(name).append(";\n"));
		code.append("\nDocument document = ").append(expression).append(";\n");
		Clipboard clipboard = new Clipboard(getDisplay());
		clipboard.setContents(new Object[] { code.toString() }, new Transfer[] { TextTransfer.getInstance() });
		clipboard.dispose();
		status.setText("Copied the document as Java code");
		return code.toString();
	}

	/**
	 * Shows the selected document as JSON in the shell's form.
	 */
	public Window viewJson() {
		ValueNode node = firstSelected();
		if (node == null) {
			return null;
		}
		// Always the whole document, indented, even when a field row is selected.
		String json = jsonWriter.write(node.getRoot().getDocument(), true);
		Dialog dialog = new Dialog(getShell()) {
			@Override
			protected Control createDialogArea(Composite parent) {
				Composite area = (Composite) super.createDialogArea(parent);
				StyledText text = new StyledText(area, SWT.BORDER | SWT.MULTI | SWT.V_SCROLL | SWT.H_SCROLL | SWT.READ_ONLY);
				text.setText(json);
				GridDataFactory.fillDefaults().grab(true, true).hint(600, 400).applyTo(text);
				return area;
			}

			@Override
			protected void configureShell(Shell shell) {
				super.configureShell(shell);
				shell.setText("JSON of " + collectionName);
			}

			@Override
			protected void createButtonsForButtonBar(Composite parent) {
				createButton(parent, IDialogConstants.OK_ID, IDialogConstants.CLOSE_LABEL, true);
			}

			@Override
			protected boolean isResizable() {
				return true;
			}
		};
		// The dialog does not block, so the method returns the open dialog at once.
		dialog.setBlockOnOpen(false);
		dialog.open();
		ShellActivator activator = new ShellActivator(this, dialog);
		// Runs after the pending events; getShell is null once the dialog has closed, so a closed
		// dialog is not activated.
		getDisplay().asyncExec(() -> {
			if (dialog.getShell() != null) {
				activator.run();
			}
		});
		return dialog;
	}

	private class ValueEditingSupport extends EditingSupport {

		ValueEditingSupport() {
			super(viewer);
		}

		@Override
		protected CellEditor getCellEditor(Object element) {
			// A new text editor over the tree for each edit.
			return new TextCellEditor(viewer.getTree());
		}

		@Override
		protected boolean canEdit(Object element) {
			// Document rows are never editable, and field rows only while the editValue feature is
			// on.
			return features.isEditValue() && !((ValueNode) element).isRoot();
		}

		@Override
		protected Object getValue(Object element) {
			ValueNode node = (ValueNode) element;
			// Remembered so that setValue can tell the edit it receives is the one this call
			// started.
			editing.value = node;
			Object value = valueOf(node);
			return value instanceof String string ? string : valueText(value, false);
		}

		@Override
		protected void setValue(Object element, Object text) {
			// Sends an update only for the remembered row and only when the text changed, so
			// accepting "42" unchanged does nothing. The getValue call here sets editing.value
			// again, which the next line clears.
			if (editing.value == element && !text.equals(getValue(element))) {
				updateValue((ValueNode) element, (String) text);
			}
			editing.value = null;
		}
	}
}
