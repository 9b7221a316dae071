/*
 * Drives the IntelliShell tab end to end against a MongoStub server that requires login, where a
 * root user "ann" exists in the admin database. start runs once to launch the main window; each
 * test then adds a connection to the tree, opens a shell tab through the tree's context menu and
 * works in it. The static fields are shared by both tests and torn down once in stop. Every wait
 * goes through waitFor, which pumps the SWT event loop while polling, so tab creation and shell
 * output posted to the display can run on the test thread.
 */
package t3.dataman.gui.intellishell;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.mongo.MongoStub;
import t3.dataman.gui.Application;
import t3.dataman.gui.DataManApp;
import t3.dataman.gui.MainWindow;
import t3.utils.connectiontree.ConnectionTreeView;
import t3.utils.connman.AuthMechanism;
import t3.utils.connman.ConnectionOptions;
import t3.utils.connman.hosts.ServerAddress;
import t3.utils.connman.ssl.SslOptions;
import t3.utils.security.secrets.SecretValue;
import t3.utils.settings.ShortcutChangeNotifier;
import t3.utils.shell.MongoShell;

/**
 * IntelliShell from the connections view's menu, against the mongo stand-in with a SCRAM user.
 */
class IntelliShellTabTest {

	static MongoStub stub;
	static Display display;
	static MainWindow window;
	static ConnectionTreeView tree;

	@BeforeAll
	static void start(@TempDir Path home) {
		// The settings file is placed in the per-run temporary directory and set before the app
		// starts, so the app uses this file.
		System.setProperty(ShortcutChangeNotifier.FILE_PROPERTY, home.resolve("settings.properties").toString());
		stub = MongoStub.start(0);
		// The first test logs in with the matching password "secret"; the second passes "nope", so
		// its login is refused.
		stub.createUser("admin", "ann", "secret", "root");
		stub.requireAuth();
		display = Display.getDefault();
		window = DataManApp.start(display);
		tree = Application.getInstance().getConnectionTreeView();
	}

	@AfterAll
	static void stop() {
		// no tab of this test is kept for the next start
		Arrays.stream(window.getTabFolder().getItems()).forEach(item -> item.getControl().dispose());
		window.getShell().close();
		// Stopped last, after the tabs and the window that talk to it are gone.
		stub.stop();
	}

	/**
	 * Adds a SCRAM-SHA-256 connection for ann, selects its tree node, picks the menu entry whose
	 * text equals entry and returns the tab that entry opened. The node is found by toString, so
	 * each test needs its own connection name ("shop", "wrong").
	 */
	static IntelliShellTab open(String name, String password, String entry) {
		ConnectionOptions options = new ConnectionOptions();
		options.setName(name);
		options.setHosts(List.of(new ServerAddress("127.0.0.1", stub.getPort())));
		options.setAuthMechanism(AuthMechanism.SHA256);
		options.setUserName("ann");
		options.setPassword(new SecretValue(password));
		options.setAuthenticationDatabase("admin");
		tree.addConnection(options, new SslOptions(), new SecretValue());
		Object node = tree.getRootNodes().stream().filter(n -> n.toString().equals(name)).findFirst().orElseThrow();
		tree.getViewer().setSelection(new StructuredSelection(node));
		Menu menu = tree.getViewer().getTree().getMenu();
		// Show is fired by hand before the items are read, so the menu's Show listeners can run
		// for the node just selected.
		menu.notifyListeners(SWT.Show, new Event());
		// Counted before the click, so the new tab sits at index tabs: with no tab open yet, the
		// shell tab is item 0.
		int tabs = window.getTabFolder().getItemCount();
		Arrays.stream(menu.getItems()).filter(item -> item.getText().equals(entry)).findFirst().orElseThrow()
				.notifyListeners(SWT.Selection, new Event());
		waitFor(() -> window.getTabFolder().getItemCount() == tabs + 1);
		return (IntelliShellTab) window.getTabFolder().getItem(tabs).getControl();
	}

	static void waitFor(BooleanSupplier condition) {
		// Each wait gives up after 60 seconds with an AssertionError.
		long end = System.currentTimeMillis() + 60000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			if (!display.readAndDispatch()) {
				// The empty 50 ms timer wakes sleep, so the condition is checked again at least
				// every 50 ms even when no other event arrives.
				display.timerExec(50, () -> { });
				display.sleep();
			}
		}
	}

	/**
	 * Types code into the editor, sends MOD1+Enter (Ctrl, or Command on macOS) and waits until
	 * expected appears in the output. It then waits until the command has finished, so the next
	 * call never starts while one is still running.
	 */
	static void run(IntelliShellTab tab, String code, String expected) {
		tab.getEditor().setText(code);
		Event enter = new Event();
		enter.keyCode = SWT.CR;
		enter.stateMask = SWT.MOD1;
		tab.getEditor().notifyListeners(SWT.KeyDown, enter);
		try {
			waitFor(() -> tab.getOutput().contains(expected));
		} catch (AssertionError e) {
			// Rethrown with the whole output, so a failing check shows what the shell printed
			// instead.
			throw new AssertionError("no " + expected + " in " + tab.getOutput());
		}
		waitFor(() -> !tab.isRunningCommand());
	}

	@Test
	void mongoshLogsInRunsCommandsSwitchesDatabaseAndStopsWithTheTab() {
		IntelliShellTab tab = open("shop", "secret", "Open IntelliShell");
		// The status line starts with "Host:" only after the session is connected, so the checks
		// below wait for it.
		waitFor(() -> tab.getStatusLine().startsWith("Host:"));
		assertTrue(tab.getOutput().contains("authenticated"), tab.getOutput());
		// Right after login the database is test; the fields are separated by four spaces.
		assertEquals("Host: 127.0.0.1:" + stub.getPort() + "    Database: test    User: ann", tab.getStatusLine());

		run(tab, "db.c.insertOne({item: 'pen'})", "acknowledged");
		run(tab, "db.c.find({}, {_id: 0})", "item: 'pen'");
		run(tab, "use shop", "switched to db shop");
		// The status line follows the use command asynchronously, so it is waited for rather than
		// read at once.
		waitFor(() -> tab.getStatusLine().contains("Database: shop"));

		// The tab's first child is its toolbar.
		Arrays.stream(((ToolBar) tab.getChildren()[0]).getItems()).filter(item -> item.getText().equals("Ping")).findFirst()
				.orElseThrow().notifyListeners(SWT.Selection, new Event());
		waitFor(() -> tab.getOutput().contains("{ ok: 1 }"));

		// the toggle's image follows its selection
		ToolItem redirect = Arrays.stream(((ToolBar) tab.getChildren()[0]).getItems())
				.filter(item -> item.getText().equals("Redirect Queries")).findFirst().orElseThrow();
		Image selected = redirect.getImage();
		// notifyListeners does not toggle the item, so the selection is cleared by hand first, as
		// a click would.
		redirect.setSelection(false);
		redirect.notifyListeners(SWT.Selection, new Event());
		assertNotSame(selected, redirect.getImage());

		// Taken before dispose, so the session can still be checked once the tab is gone.
		MongoShell shell = tab.getSession();
		tab.dispose();
		waitFor(() -> !shell.isRunning());
	}

	@Test
	void legacyShellExplainsAFailedLogin() {
		IntelliShellTab tab = open("wrong", "nope", "Open IntelliShell (legacy mongo shell)");
		waitFor(() -> tab.getOutput().contains("Shell stopped.") && tab.getOutput().contains("Authentication Failed."));
		// The tab's own message comes first, then a blank line, then the shell's error text.
		assertTrue(tab.getOutput().contains("Authentication Failed.\n\nError: Authentication failed."), tab.getOutput());
		assertFalse(tab.getSession().isRunning());
	}
}
