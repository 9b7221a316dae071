/*
 * Starts the program. main names the display after the product, then builds and opens the main
 * window through start. It then runs the SWT event loop until the window is disposed, and
 * afterwards saves the settings and disposes the display. A static block adds a Server Status
 * entry to the connections view's context menu; for a saved connection, that entry opens the
 * connection before showing the tab.
 */
package t3.dataman.gui;

import java.util.concurrent.CompletableFuture;

import org.eclipse.swt.widgets.Display;
import org.pmw.tinylog.Logger;

import t3.dataman.gui.serverstatus.ServerStatusChartsTab;
import t3.utils.Diagnostics;
import t3.utils.connectiontree.ConnectionNode;
import t3.utils.connectiontree.ConnectionTreeView;
import t3.utils.connectiontree.OpenConnectionNode;
import t3.utils.connman.ConnectionInfo;
import t3.utils.settings.ShortcutChangeNotifier;
import t3.utils.swt.SwtHelper;

/**
 * The program's start: the display, the settings store and the main window, then the event loop.
 */
public class DataManApp {

	private static final DataManApp INSTANCE = new DataManApp();

	private final Workspace workspace = new Workspace();

	public static DataManApp getInstance() {
		return INSTANCE;
	}

	public Workspace getWorkspace() {
		return workspace;
	}

	static {
		// The connection's Server Status tab, from the connections view's context menu; a saved connection is
		// opened first.
		ConnectionTreeView.addMenuEntry("Server Status",
				node -> node instanceof OpenConnectionNode || node instanceof ConnectionNode, node -> {
					// An already open node is used as it is; any other accepted node is opened
					// through the connections view, whose future completes later.
					CompletableFuture<OpenConnectionNode> open = node instanceof OpenConnectionNode openNode
							? CompletableFuture.completedFuture(openNode)
							: Application.getInstance().getConnectionTreeView().open(node);
					// The tab is built inside SwtHelper.runAsync rather than directly in the
					// callback, since the future can complete on whichever thread finishes the
					// open.
					open.thenAccept(openNode -> SwtHelper.runAsync(() -> {
						ConnectionInfo connection = openNode.getConnectionInfo();
						ServerStatusChartsTab.create(MainWindow.getInstance().getTabFolder(), connection)
								.setTitle("Server Status: " + connection.getName());
					}));
				});
	}

	public static void main(String[] args) {
		Display.setAppName(Diagnostics.getProductName());
		Display display = new Display();
		MainWindow window = start(display);
		while (!window.isDisposed()) {
			try {
				if (!display.readAndDispatch()) {
					display.sleep();
				}
			} catch (RuntimeException e) {
				Logger.error(e, "An event handler failed");
			}
		}
		// Settings are saved once, after the window is gone and before the display is disposed.
		ShortcutChangeNotifier.getInstance().save();
		display.dispose();
	}

	/**
	 * Creates and opens the main window on the given display.
	 */
	public static MainWindow start(Display display) {
		// The result is discarded; the call only makes sure the settings store exists before the
		// window and the application are built.
		ShortcutChangeNotifier.getInstance();
		MainWindow window = new MainWindow(display);
		Application.getInstance().start(window);
		window.open();
		return window;
	}
}
