package t3.utils.plan.view;

import java.util.concurrent.CompletableFuture;

import org.bson.Document;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;

import com.mongodb.MongoException;
import com.mongodb.client.MongoCollection;

import t3.dataman.gui.MainWindow;
import t3.utils.Diagnostics;
import t3.utils.Feature;
import t3.utils.connectiontree.CollectionNode;
import t3.utils.explain.ExplainResult;
import t3.utils.explain.ExplainVerbosity;
import t3.utils.explain.ParseResult;
import t3.utils.explain.visual.FigureContext;

/**
 * The Visual Explain tab of a query: runs explain with execution statistics off the UI thread and
 * shows the diagram of the plan, or of the failure.
 */
public class VisualExplainTab {

	private final CTabItem item;
	private ExplainCanvas canvas;

	VisualExplainTab(CTabFolder folder, String title) {
		item = new CTabItem(folder, SWT.CLOSE);
		item.setText("Explain " + title);
		item.addDisposeListener(e -> {
			if (canvas != null) {
				canvas.dispose();
			}
		});
		folder.setSelection(item);
	}

	/**
	 * Opens a tab in the main window with the plan of a plain find on the collection.
	 */
	public static void open(CollectionNode node) {
		Shell shell = MainWindow.getShell();
		if (!Diagnostics.isFeatureAvailable(shell, Feature.VISUAL_EXPLAIN)) {
			return;
		}
		MongoCollection<Document> collection = node.getConnectionManager().getDatabase(node.getDatabase().getName())
				.getCollection(node.getName());
		open(MainWindow.getInstance().getTabFolder(), node.getName(), collection, new Document(), new Document(), new Document());
	}

	/**
	 * Opens a tab on the folder with the plan of the find.
	 */
	public static VisualExplainTab open(CTabFolder folder, String title, MongoCollection<Document> collection,
			Document filter, Document sort, Document projection) {
		VisualExplainTab tab = new VisualExplainTab(folder, title);
		CompletableFuture.supplyAsync(() -> explain(collection, filter, sort, projection))
				.thenAccept(result -> folder.getDisplay().asyncExec(() -> tab.show(result)));
		return tab;
	}

	static ParseResult explain(MongoCollection<Document> collection, Document filter, Document sort, Document projection) {
		try {
			var find = collection.find(filter).sort(sort).projection(projection);
			return ParseResult.parse(ExplainResult.of(find, ExplainVerbosity.EXECUTION_STATS).document());
		} catch (MongoException e) {
			return ParseResult.failure(e.getMessage());
		}
	}

	void show(ParseResult result) {
		if (item.isDisposed()) {
			return;
		}
		Composite body = new Composite(item.getParent(), SWT.NONE);
		body.setLayout(new GridLayout());
		canvas = (ExplainCanvas) new ExplainFactory(new FigureContext(result)).createDiagram(body);
		item.setControl(body);
	}

	public CTabItem getItem() {
		return item;
	}

	ExplainCanvas getCanvas() {
		return canvas;
	}
}
