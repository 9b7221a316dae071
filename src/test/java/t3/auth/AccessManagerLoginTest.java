/*
 * Drives the whole account flow of the running window through its Account menu, using an IdpStub
 * identity provider and a MongoStub server. It logs in, opens the managed connection, sees the
 * stored refresh token change, and is logged out when a refresh is refused. It then logs in as
 * another user and logs out by hand. Each step is checked by polling through waitFor, which pumps
 * the SWT event loop on the test thread so that menu handlers and background completions can run.
 */
package t3.auth;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.idp.IdpStub;
import stubs.mongo.MongoStub;
import t3.auth.accessmanager.AccessManagerPreferences;
import t3.auth.accessmanager.TokenStore;
import t3.common.oidc.TokenResult;
import t3.dataman.gui.DataManApp;
import t3.dataman.gui.MainWindow;
import t3.utils.connectiontree.ConnectionTreeView;
import t3.utils.settings.ShortcutChangeNotifier;

class AccessManagerLoginTest {

	static final String MANAGED = "Team / Team MongoDB";

	final Display display = Display.getDefault();

	@Test
	void logsInOpensManagedConnectionRefreshesInTheBackgroundAndLogsOut(@TempDir Path home) throws Exception {
		// Keeps the settings, including the endpoint written below, in a file inside the temporary
		// directory.
		System.setProperty(ShortcutChangeNotifier.FILE_PROPERTY, home.resolve("settings.properties").toString());
		// Installs the tinylog writer that requests each logged authorization URL over HTTP, so
		// the login completes without a person.
		LoggedUrlBrowser.install();
		IdpStub idp = IdpStub.start(0);
		MongoStub mongo = MongoStub.start(0);
		MainWindow window = null;
		try {
			// Tokens last 4 seconds, so a background refresh falls well inside the 60-second limit
			// of waitFor.
			idp.setTokenSeconds(4);
			idp.setMongoUri(mongo.getConnectionString());
			// Written before the window starts and before Log In is chosen.
			ShortcutChangeNotifier.getInstance().put(AccessManagerPreferences.ENDPOINT_KEY, idp.getUrl());
			window = DataManApp.start(display);
			ConnectionTreeView view = window.getConnectionsView();

			select(window, "Log &In");
			// The managed entry shows up in the tree only after the login has finished.
			Object managed = waitFor(() -> find(view, MANAGED));
			assertNotNull(await(view.open(managed)), "connects through the Access Manager's URI");
			// First waits for any stored refresh token, then until the stored one differs from it,
			// which shows that a background refresh replaced it.
			String stored = waitFor(AccessManagerLoginTest::storedRefreshToken);
			waitFor(() -> stored.equals(storedRefreshToken()) ? null : true);

			// Disabling the user makes the next refresh fail, and the session must then drop the
			// entry and the stored token on its own.
			idp.disableUser("alice");
			waitFor(() -> find(view, MANAGED) == null && storedRefreshToken() == null ? true : null);
			assertTrue(!AccessManagerSession.getInstance().isLoggedIn(), "a refused refresh logs out");

			idp.setUser("bob");
			select(window, "Log &In");
			waitFor(() -> find(view, MANAGED));
			select(window, "Log &Out");
			waitFor(() -> find(view, MANAGED) == null && storedRefreshToken() == null ? true : null);
		} finally {
			if (window != null) {
				MainWindow.getShell().close();
			}
			mongo.stop();
			idp.stop();
		}
	}

	/**
	 * Sends SWT.Show first so that a show listener can set the items' enabled state. It then fires
	 * Selection on the item whose text matches exactly, '&' included. Fails if that item is
	 * disabled or absent.
	 */
	static void select(MainWindow window, String text) {
		for (MenuItem header : window.getMenuBar().getItems()) {
			Menu menu = header.getMenu();
			if (header.getText().equals("&Account")) {
				menu.notifyListeners(SWT.Show, new Event());
				for (MenuItem item : menu.getItems()) {
					if (item.getText().equals(text)) {
						assertTrue(item.isEnabled(), text);
						item.notifyListeners(SWT.Selection, new Event());
						return;
					}
				}
			}
		}
		throw new AssertionError(text);
	}

	static String storedRefreshToken() {
		// Null when TokenStore has nothing saved, which is how the test sees a logout.
		return (String) TokenStore.getInstance().loadTokens().map(t -> ((TokenResult) t).getRefreshToken()).orElse(null);
	}

	static Object find(ConnectionTreeView view, String name) {
		// Matches on toString and returns null when nothing matches, which waitFor treats as not
		// ready yet.
		return view.getRootNodes().stream().filter(node -> node.toString().equals(name)).findFirst().orElse(null);
	}

	/** Runs the event loop until the value is there. */
	<T> T waitFor(Supplier<T> value) {
		long end = System.currentTimeMillis() + 60_000;
		T result;
		// Null means keep waiting, so conditions return null rather than false, and a Boolean true
		// to stop.
		while ((result = value.get()) == null) {
			assertTrue(System.currentTimeMillis() < end, "timed out");
			if (!display.readAndDispatch()) {
				// Spins instead of sleeping the display, so values set on other threads are
				// rechecked at once.
				Thread.onSpinWait();
			}
		}
		return result;
	}

	<T> T await(CompletableFuture<T> future) {
		waitFor(() -> future.isDone() ? true : null);
		// A failed future gives null, so the caller's assertNotNull reports a failed open like a
		// missing result.
		return future.isCompletedExceptionally() ? null : future.join();
	}
}
