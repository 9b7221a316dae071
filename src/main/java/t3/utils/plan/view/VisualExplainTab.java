/*
 * Shows the explain plan of a find in a tab. open sets the query parts and starts explain, which
 * runs the find's explain with execution statistics on a pool thread. When the result arrives,
 * show builds the diagram canvas on the display thread. Server errors come back as a failure
 * result and are drawn like a plan. getState saves the connection, the tab and the query parts,
 * and the private restoring constructor reads them back and explains again once the connection is
 * restored.
 */
package t3.utils.plan.view;

import java.util.concurrent.CompletableFuture;

import org.bson.Document;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;

import com.mongodb.ExplainVerbosity;
import com.mongodb.MongoException;
import com.mongodb.client.FindIterable;
import com.mongodb.client.MongoCollection;

import t3.dataman.gui.MainWindow;
import t3.utils.Diagnostics;
import t3.utils.Feature;
import t3.utils.connectiontree.CollectionNode;
import t3.utils.connman.ConnectionInfo;
import t3.utils.explain.ExplainResult;
import t3.utils.explain.ParseResult;
import t3.utils.explain.visual.FigureContext;
import t3.utils.state.RestoreContext;
import t3.utils.state.TabState;
import t3.utils.swt.SwtHelper;
import t3.utils.swt.tabs.ConnectionTab;

/**
 * The Visual Explain tab of a query: runs explain with execution statistics off the UI thread and
 * shows the diagram of the plan, or of the failure.
 */
public class VisualExplainTab extends ConnectionTab {

	private Document filter = new Document();
	private Document sort = new Document();
	private Document projection = new Document();
	private int skip;
	/**
	 * skip and limit are passed to the find unchanged; a limit of 0 sets none.
	 */
	private int limit;
	private ExplainCanvas canvas;

	VisualExplainTab(Composite parent, ConnectionInfo connection) {
		super(parent, SWT.NONE, connection);
		setLayout(new GridLayout());
		// The canvas exists only after show has run, so it can still be null when the tab is
		// disposed.
		addDisposeListener(e -> {
			if (canvas != null) {
				canvas.dispose();
			}
		});
	}

	private VisualExplainTab(TabState state, RestoreContext context) {
		// No connection yet; restoreConnection supplies it and only then calls explain with it.
		this((Composite) context.get("parent"), null);
		markRestored();
		filter = Document.parse((String) state.get("filter"));
		sort = Document.parse((String) state.get("sort"));
		projection = Document.parse((String) state.get("projection"));
		// Unboxing throws if skip or limit was not saved in the state.
		skip = (Integer) state.get("skip");
		limit = (Integer) state.get("limit");
		restoreConnection(state, this::explain);
	}

	/**
	 * Opens a tab in the main window with the plan of a plain find on the collection.
	 */
	public static void open(CollectionNode node) {
		// When the feature check fails, no tab is opened.
		if (Diagnostics.isFeatureAvailable(MainWindow.getShell(), Feature.VISUAL_EXPLAIN)) {
			open(MainWindow.getInstance().getTabFolder(), node.getConnectionInfo(), node.getDatabase().getName(),
					node.getName(), new Document(), new Document(), new Document(), 0, 0);
		}
	}

	/**
	 * Opens a tab on the folder with the plan of the find; a limit of 0 is none.
	 */
	public static VisualExplainTab open(Composite folder, ConnectionInfo connection, String databaseName,
			String collectionName, Document filter, Document sort, Document projection, int skip, int limit) {
		VisualExplainTab tab = new VisualExplainTab(folder, connection);
		tab.setNamespace(databaseName, collectionName);
		tab.filter = filter;
		tab.sort = sort;
		tab.projection = projection;
		tab.skip = skip;
		tab.limit = limit;
		tab.setTitle("Explain " + collectionName);
		tab.initialize();
		tab.explain(connection);
		return tab;
	}

	private void explain(ConnectionInfo connection) {
		MongoCollection<Document> collection = connection.getDatabase(getDatabaseName()).getCollection(getCollectionName());
		// supplyAsync runs the find and its explain on the common pool, off the UI thread;
		// SwtHelper.runOnDisplay then hands the result to show.
		CompletableFuture.supplyAsync(() -> explain(collection.find(filter).sort(sort).projection(projection).skip(skip).limit(limit)))
				.thenAccept(result -> SwtHelper.runOnDisplay(this, () -> show(result)));
	}

	static ParseResult explain(FindIterable<Document> find) {
		try {
			return ParseResult.parse(ExplainResult.of(find, ExplainVerbosity.EXECUTION_STATS).document());
		} catch (MongoException e) {
			// Only MongoException becomes a failure result; any other exception is not caught
			// here.
			return ParseResult.failure(e.getMessage());
		}
	}

	void show(ParseResult result) {
		// Each call builds a new diagram and replaces the canvas reference; the cast needs the
		// factory to return an ExplainCanvas.
		canvas = (ExplainCanvas) new ExplainFactory(new FigureContext(result)).createDiagram(this);
		layout(true, true);
	}

	ExplainCanvas getCanvas() {
		return canvas;
	}

	@Override
	public TabState getState() {
		TabState state = new TabState();
		saveConnectionState(state);
		saveTabState(state);
		// Stored as extended JSON so that the restoring constructor can read it back with
		// Document.parse.
		state.put("filter", filter.toJson());
		state.put("sort", sort.toJson());
		state.put("projection", projection.toJson());
		state.put("skip", skip);
		state.put("limit", limit);
		return state;
	}
}
