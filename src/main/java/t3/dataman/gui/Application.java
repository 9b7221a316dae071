/*
 * Holds the one application object that wires the main window. A static block registers
 * connection-tree menu entries and tools once when the class loads, getInstance creates the
 * instance lazily, and start builds the connections view and an Account menu whose items drive the
 * Access Manager login. Logout and session restore run through CompletableFuture.runAsync, and
 * refresh reaches the view only after start has created it.
 */
package t3.dataman.gui;

import java.util.concurrent.CompletableFuture;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;

import t3.auth.AccessManagerSession;
import t3.auth.accessmanager.AccessManagerAuthenticator;
import t3.auth.accessmanager.AccessManagerEndpoint;
import t3.auth.accessmanager.AccessManagerPreferences;
import t3.auth.accessmanager.TokenStore;
import t3.common.auth.LoginContext;
import t3.dataman.gui.history.CollectionHistoryTab;
import t3.dataman.mongodb.app.ConnectionManager;
import t3.utils.ErrorMessages;
import t3.utils.connectiontree.CollectionNode;
import t3.utils.connectiontree.ConnectionTreeView;
import t3.utils.connectiontree.HistoryNode;
import t3.utils.gui.dialogs.StatusDialog;
import t3.utils.gui.dialogs.StatusSeverity;
import t3.utils.plan.view.VisualExplainTab;
import t3.utils.shortcut.KeyBindingIds;
import t3.utils.swt.SwtHelper;
import utils.docsview.DocumentsPanel;

/**
 * The running application: the live connections and the connections view of the main window.
 */
public class Application {

	private static Application instance;

	static {
		// Registered in a static block so the entries exist once, before any instance or view is
		// created.
		ConnectionTreeView.addMenuEntry("Open Collection", node -> node instanceof CollectionNode, node -> {
			CollectionNode collection = (CollectionNode) node;
			DocumentsPanel.open(collection.getConnectionInfo(), collection.getDatabase().getName(), collection.getName());
		}, true);
		ConnectionTreeView.addMenuEntry("Visual Explain", node -> node instanceof CollectionNode,
				node -> VisualExplainTab.open((CollectionNode) node));
		ConnectionTreeView.addMenuEntry("Open Collection History", node -> node instanceof HistoryNode,
				node -> CollectionHistoryTab.open((HistoryNode) node), true);
		t3.dataman.gui.intellishell.IntelliShellTab.register();
		app.utils.sqlexport.ExportJobDialog.register();
	}

	private final ConnectionManager connectionManager = new ConnectionManager(t3.utils.connman.ConnectionManager.getInstance());
	private ConnectionTreeView connectionTreeView;
	private final AccessManagerAuthenticator accessManager = new AccessManagerAuthenticator();

	/**
	 * Synchronized so concurrent first calls still create one instance.
	 */
	public static synchronized Application getInstance() {
		if (instance == null) {
			instance = new Application();
		}
		return instance;
	}

	/**
	 * Puts the connections view into the window and the Account menu into its menu bar,
	 * and takes up the Access Manager login of the last run.
	 */
	public void start(MainWindow window) {
		connectionTreeView = new ConnectionTreeView(window.getConnectionsArea());
		// The new view is added to an area already shown, so the area lays out again to size it.
		window.getConnectionsArea().layout();

		Menu account = window.addMenu("&Account");
		MenuItem logIn = window.addItem(account, "Log &In", KeyBindingIds.ACCOUNT_LOG_IN, this::logIn);
		MenuItem logOut = window.addItem(account, "Log &Out", KeyBindingIds.ACCOUNT_LOG_OUT, () -> {
			// Refreshing stops at once; the logout itself runs in the common pool, off the calling
			// thread.
			accessManager.stopTokenRefresh();
			CompletableFuture.runAsync(accessManager::logUserOut);
		});
		// Enablement is worked out each time the menu opens, so it follows logins that ended in
		// the background.
		account.addListener(SWT.Show, e -> {
			logIn.setEnabled(!accessManager.isLoggedIn());
			logOut.setEnabled(accessManager.isLoggedIn());
		});
		// A restore is tried in the background only when saved tokens exist.
		if (TokenStore.getInstance().loadTokens().isPresent()) {
			CompletableFuture.runAsync(() -> AccessManagerSession.getInstance().restore(accessManager));
		}
	}

	/**
	 * Logs in to the Access Manager that the Windows registry or the preference names, in the browser.
	 */
	private void logIn() {
		AccessManagerEndpoint endpoint = AccessManagerEndpoint.getInstance();
		// resolveUrl runs before applyBaseUri; when that returns false the user gets an error
		// dialog and no login starts.
		endpoint.resolveUrl();
		if (!endpoint.applyBaseUri()) {
			StatusDialog.show(MainWindow.getShell(), "No Access Manager is set up",
					"The preference " + AccessManagerPreferences.ENDPOINT_KEY + " gives its URL, such as https://am.example.com.",
					StatusDialog.options().severity(StatusSeverity.ERROR).title("Log In"));
			return;
		}
		accessManager.loginAsync(new LoginContext()).whenComplete((ignored, error) -> {
			if (error == null) {
				// Token refresh starts only after a login that succeeded.
				accessManager.startTokenRefresh();
			} else {
				// whenComplete may run on another thread, so the dialog is posted through
				// SwtHelper.runAsync.
				SwtHelper.runAsync(() -> StatusDialog.show(MainWindow.getShell(), "The login failed",
						ErrorMessages.format(null, (Throwable) error), StatusDialog.options().severity(StatusSeverity.ERROR).title("Log In")));
			}
		});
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
		// Before start, or after the view is disposed, refresh does nothing.
		if (connectionTreeView != null && !connectionTreeView.isDisposed()) {
			connectionTreeView.refresh(reload);
		}
	}
}
