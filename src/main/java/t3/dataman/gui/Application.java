package t3.dataman.gui;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.MenuItem;

import t3.dataman.mongodb.app.ConnectionManager;
import t3.utils.connectiontree.CollectionNode;
import t3.utils.connectiontree.ConnectionTreeView;
import t3.utils.plan.view.VisualExplainTab;
import utils.docsview.DocumentsPanel;

/**
 * The running application: the live connections and the connections view of the main window.
 */
public class Application {

	private static Application instance;

	static {
		ConnectionTreeView.addMenuEntry("Open Collection", node -> node instanceof CollectionNode, node -> {
			CollectionNode collection = (CollectionNode) node;
			DocumentsPanel.open(collection.getConnectionManager(), collection.getDatabase().getName(), collection.getName());
		}, true);
		ConnectionTreeView.addMenuEntry("Visual Explain", node -> node instanceof CollectionNode,
				node -> VisualExplainTab.open((CollectionNode) node));
	}

	private final ConnectionManager connectionManager = new ConnectionManager(
			t3.utils.connman.ConnectionManager.getInstance().getStorage());
	private ConnectionTreeView connectionTreeView;

	public static synchronized Application getInstance() {
		if (instance == null) {
			instance = new Application();
		}
		return instance;
	}

	/**
	 * Puts the connections view into the window and File > New Connection... into its menu.
	 */
	public void start(MainWindow window) {
		connectionTreeView = new ConnectionTreeView(window.getConnectionsArea());
		MenuItem item = new MenuItem(window.getMenuBar().getItem(0).getMenu(), SWT.PUSH, 0);
		item.setText("&New Connection...");
		item.addListener(SWT.Selection, e -> connectionTreeView.newConnection());
		window.getConnectionsArea().layout();
	}

	public ConnectionManager getConnectionManager() {
		return connectionManager;
	}

	public ConnectionTreeView getConnectionTreeView() {
		return connectionTreeView;
	}

	/**
	 * Shows the saved connections and the state of the open ones again.
	 *
	 * @param reload whether the open connections list their databases again from the server
	 */
	public void refresh(boolean reload) {
		if (connectionTreeView != null && !connectionTreeView.isDisposed()) {
			connectionTreeView.refresh(reload);
		}
	}
}
