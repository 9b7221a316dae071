/*
 * Builds a tab that runs editor text in a mongosh or legacy mongo shell session on one connection
 * and streams the shell's output into a read-only pane below. startShell creates the session,
 * attaches code completion to it and starts it on a daemon thread. execute, useDatabase and ping
 * pass shell calls to background, which runs each on its own daemon thread and returns to the
 * display thread to update the output, the status line and, for redirected find queries, a
 * documents view. The shell field holds the session these paths read, and stopShell clears it when
 * the tab is disposed. getState saves the database and the legacy flag, so a restored tab restarts
 * the same kind of shell there.
 */
package t3.dataman.gui.intellishell;

import java.util.UUID;
import java.util.function.Consumer;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.pmw.tinylog.Logger;

import com.google.common.base.Suppliers;
import com.mongodb.client.MongoClient;

import t3.auth.SslSettingsManager;
import t3.dataman.gui.Application;
import t3.dataman.gui.MainWindow;
import t3.dataman.gui.h.b.FocusListeners;
import t3.dataman.gui.h.b.ToolItemImages;
import t3.exec.ProcessConnector;
import t3.utils.connectiontree.BaseNode;
import t3.utils.connectiontree.ConnectionNode;
import t3.utils.connectiontree.ConnectionTreeView;
import t3.utils.connectiontree.DatabaseNode;
import t3.utils.connectiontree.OpenConnectionNode;
import t3.utils.completion.CompletionProvider;
import t3.utils.completion.ContentAssist;
import t3.utils.completion.SchemaProvider;
import t3.utils.connman.ConnectionInfo;
import t3.utils.connman.ConnectionOptions;
import t3.utils.connman.ProgressMonitor;
import t3.utils.gui.icons.Icon;
import t3.utils.gui.icons.IconCache;
import t3.utils.shell.MongoShell;
import t3.utils.shell.MongoShellSession;
import t3.utils.shell.MongoshConnection;
import t3.utils.shell.ShellAuthenticator;
import t3.utils.shell.ShellCommand;
import t3.utils.shell.ShellOutput;
import t3.utils.shell.ShellFindQueryInfo;
import t3.utils.shell.ShellStatus;
import t3.utils.state.RestoreContext;
import t3.utils.state.TabState;
import t3.utils.swt.SwtHelper;
import t3.utils.swt.tabs.ConnectionTab;
import utils.docsview.DocumentsPanel;

/**
 * The IntelliShell tab: an editor whose text (or selected part) runs in a shell session on the connection, and the
 * shell's output below it, with the shell's host, database and user.
 */
public class IntelliShellTab extends ConnectionTab {

	private final StyledText editor;
	private final StyledText output;
	private final Label statusLine;
	private final ToolItem runItem;
	private final Runnable redirectImage;
	/**
	 * On at first; passed into each run command and into useDatabase so find() results can go to
	 * the application.
	 */
	private boolean redirectQueries = true;
	private boolean legacy;
	/**
	 * The shell's current database: set at start, updated from every shell status, and saved with
	 * the tab.
	 */
	private String database;
	/**
	 * Set by Cancel and read by the running command's cancel supplier; execute clears it before
	 * each new command.
	 */
	private volatile boolean cancelled;
	/**
	 * Counts background calls that have not finished. It goes up where a call starts and down on
	 * the display thread once the call's result is handled.
	 */
	private volatile int runningCommands;
	/**
	 * Volatile because worker threads read it; null before startShell and after stopShell.
	 */
	private volatile MongoShell shell;
	private CompletionProvider completion;

	/** Adds "Open IntelliShell" to the connections view's menu of a connection or a database. */
	public static void register() {
		// Two entries on the same nodes, one for mongosh and one for the legacy shell.
		ConnectionTreeView.addMenuEntry("Open IntelliShell", IntelliShellTab::appliesTo, node -> open(node, false));
		ConnectionTreeView.addMenuEntry("Open IntelliShell (legacy mongo shell)", IntelliShellTab::appliesTo,
				node -> open(node, true));
	}

	private static boolean appliesTo(Object node) {
		return node instanceof OpenConnectionNode || node instanceof ConnectionNode || node instanceof DatabaseNode;
	}

	private static void open(Object node, boolean legacy) {
		// Only a database node gives a database; other nodes pass null, which startShell turns
		// into test.
		String database = node instanceof DatabaseNode ? ((DatabaseNode) node).getName() : null;
		// The shell connects and logs in by itself, so a saved connection need not be opened first.
		ConnectionInfo connection = node instanceof ConnectionNode stored
				? new ConnectionInfo((ConnectionOptions) Application.getInstance().getConnectionManager().getConnectionStore()
						.getConnection(UUID.fromString((String) stored.getProperty("connectionId"))), null)
				: ((BaseNode) node).getConnectionInfo();
		open(connection, database, legacy);
	}

	/** Opens a tab with a new shell on the connection's database ("test" when null). */
	public static IntelliShellTab open(ConnectionInfo connection, String database, boolean legacy) {
		IntelliShellTab tab = new IntelliShellTab(MainWindow.getInstance().getTabFolder(), connection);
		tab.startShell(database, legacy);
		tab.initialize();
		return tab;
	}

	private IntelliShellTab(IntelliShellState state, RestoreContext context) {
		this((Composite) context.get("parent"), null);
		markRestored();
		// Restores the saved database and legacy flag; a missing legacy value counts as false.
		restoreConnection(state, connection -> startShell((String) state.get("database"), Boolean.TRUE.equals(state.get("legacy"))));
	}

	private IntelliShellTab(Composite parent, ConnectionInfo connection) {
		super(parent, SWT.NONE, connection);
		setLayout(new GridLayout(1, false));
		ToolBar toolBar = new ToolBar(this, SWT.FLAT | SWT.RIGHT);
		// Kept in a field so the editor area's focus listener can reset its tooltip.
		runItem = addItem(toolBar, SWT.PUSH, "Run", "Run the selected text, or all text (Ctrl+Enter)", this::run);
		// Only sets the flag read by the running command's cancel supplier.
		addItem(toolBar, SWT.PUSH, "Cancel", "Stop waiting for the running command", () -> cancelled = true);
		addItem(toolBar, SWT.PUSH, "Use Database...", "Switch the shell to another database", this::useDatabase);
		addItem(toolBar, SWT.PUSH, "Ping", "Ping the server", this::ping);
		ToolItem redirect = addItem(toolBar, SWT.CHECK, "Redirect Queries", "Hand find() queries to the application", null);
		// redirectImage redraws the item's image from redirectQueries; it is run once below so the
		// image shows the starting value before any click.
		redirectImage = ToolItemImages.bindSelectionImage(redirect, () -> redirectQueries);
		redirect.addListener(SWT.Selection, e -> {
			redirectQueries = redirect.getSelection();
			redirectImage.run();
		});
		redirectImage.run();

		SashForm sash = new SashForm(this, SWT.VERTICAL);
		sash.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		Composite editorArea = new Composite(sash, SWT.NONE);
		editorArea.setLayout(new org.eclipse.swt.layout.FillLayout());
		editor = new StyledText(editorArea, SWT.MULTI | SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL);
		editor.addVerifyKeyListener(e -> {
			// Ctrl+Enter (MOD1, the command key on macOS) runs the text, and doit=false keeps the
			// key from inserting a newline.
			if ((e.keyCode == SWT.CR || e.keyCode == SWT.KEYPAD_CR) && (e.stateMask & SWT.MOD1) != 0) {
				e.doit = false;
				run();
			}
		});
		// Whichever child of the editor area has the focus, Run works on the editor.
		FocusListeners.addFocusListeners(editorArea, new FocusAdapter() {
			@Override
			public void focusGained(FocusEvent e) {
				runItem.setToolTipText("Run the selected text, or all text (Ctrl+Enter)");
			}
		});
		output = new StyledText(sash, SWT.MULTI | SWT.BORDER | SWT.READ_ONLY | SWT.H_SCROLL | SWT.V_SCROLL);
		// The editor takes 40% of the height and the output 60%.
		sash.setWeights(40, 60);
		statusLine = new Label(this, SWT.NONE);
		statusLine.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		// Disposing the tab stops the shell.
		addDisposeListener(e -> stopShell());
	}

	private ToolItem addItem(ToolBar toolBar, int style, String text, String toolTip, Runnable action) {
		ToolItem item = new ToolItem(toolBar, style);
		item.setText(text);
		// Every tool item gets the same Code icon; the redirect item's image is later replaced by
		// its selection binding.
		item.setImage(IconCache.get(Icon.Code));
		item.setToolTipText(toolTip);
		// A null action leaves the item without a listener, as for the redirect check item, which
		// adds its own.
		if (action != null) {
			item.addListener(SWT.Selection, e -> action.run());
		}
		return item;
	}

	public StyledText getEditor() {
		return editor;
	}

	public String getOutput() {
		return output.getText();
	}

	public String getStatusLine() {
		return statusLine.getText();
	}

	/** Whether a command of this tab has not returned yet. */
	public boolean isRunningCommand() {
		return runningCommands > 0;
	}

	public MongoShell getSession() {
		return shell;
	}

	private void startShell(String database, boolean legacy) {
		// A blank or null database falls back to test.
		this.database = StringUtils.defaultIfBlank(database, "test");
		this.legacy = legacy;
		ConnectionInfo connection = getConnectionInfo();
		setTitle("IntelliShell: " + connection.getName() + (legacy ? " (legacy)" : ""));
		ProcessConnector connector = new ProcessConnector(null);
		// Runs when the shell exits and appends its note on the display thread.
		Runnable onExit = () -> SwtHelper.runAsync(() -> append("\nShell stopped.\n"));
		// The legacy flag picks the old mongo shell session; both kinds are then used through
		// MongoShell.
		MongoShell session = legacy ? new MongoShellSession(connection, this.database, onExit, connector, null)
				: new MongoshConnection(connection, this.database, onExit, connector, null);
		ProgressMonitor progress = new ProgressMonitor() {
			public void beginTask(String name) {
				showStatus(name + "...");
			}

			public void beginSubTask(String name) {
				showStatus(name + "...");
			}

			public void endTask(String name, boolean successful, boolean cancelledTask) {
				showStatus(name + (successful ? " done" : " failed"));
			}
		};
		append("Starting " + (legacy ? "the legacy shell" : "mongosh") + " on " + connection.getName() + " ...\n");
		// Set before the start thread runs, so stopShell can reach a session that is still
		// starting.
		shell = session;
		// The provider and ContentAssist are made once per tab; a restarted shell only swaps the
		// provider's session, so the editor never gets a second assist.
		if (completion == null) {
			// Code completion: Ctrl+Space or a typed '.' in the editor, with the names of the shell's connection.
			completion = new CompletionProvider(session);
			// Suppliers.memoize looks up or opens the schema client only on first use and then
			// reuses it. The database supplier reads the field, so completion follows database
			// switches.
			completion.setSchemaProvider(new SchemaProvider(Suppliers.memoize(() -> schemaClient(connection)), () -> this.database));
			new ContentAssist(editor, completion);
		} else {
			completion.setConnection(session);
		}
		// Starting blocks, so it runs on a daemon thread that does not keep the JVM alive; its
		// results return through runAsync.
		Thread starter = new Thread(() -> {
			try {
				// the connection's TLS override, as the connections view applies it when it opens a connection
				SslSettingsManager.INSTANCE.apply(connection.getOptions());
				session.start(progress);
				ShellOutput startup = session.getStartupResult();
				SwtHelper.runAsync(() -> {
					if (!isDisposed()) {
						append(startup.getText());
						showStatus(startup.getShellStatus());
					}
				});
			} catch (Exception e) {
				Logger.warn(e, "IntelliShell did not start");
				// A failed start stops the session and prints the exception's message to the
				// output.
				session.stop(false);
				SwtHelper.runAsync(() -> append(e.getMessage() + "\n"));
			}
		}, "IntelliShell start");
		starter.setDaemon(true);
		starter.start();
	}

	private void run() {
		// Selected text takes priority over the whole editor, and blank text runs nothing.
		String text = editor.getSelectionCount() > 0 ? editor.getSelectionText() : editor.getText();
		if (!text.isBlank()) {
			execute(new ShellCommand(text, 0, redirectQueries, true, true));
		}
	}

	private void useDatabase() {
		InputDialog dialog = new InputDialog(getShell(),
				"Use Database", "Database name:", database, null);
		// Cancel or a blank name does nothing; the name is trimmed before use.
		if (dialog.open() == Window.OK && !dialog.getValue().isBlank()) {
			// Read once into a local, because stopShell can clear the field meanwhile.
			MongoShell session = shell;
			if (session != null) {
				background(() -> session.useDatabase(dialog.getValue().trim(), redirectQueries));
			}
		}
	}

	private void ping() {
		MongoShell session = shell;
		// mongosh pings through ShellAuthenticator and appends the text with a trailing newline;
		// the legacy shell runs db.runCommand("ping") as a normal command.
		if (session instanceof MongoshConnection) {
			background(() -> {
				ShellOutput result = new ShellAuthenticator((MongoshConnection) session).pingServer();
				SwtHelper.runAsync(() -> append(StringUtils.appendIfMissing(result.getText(), "\n")));
				return result;
			});
		} else {
			execute(new ShellCommand("db.runCommand(\"ping\")", true, false));
		}
	}

	private void execute(ShellCommand command) {
		MongoShell session = shell;
		// No command runs on a missing or stopped session; the output says so instead.
		if (session == null || !session.isRunning()) {
			append("The shell is not running.\n");
			return;
		}
		// Clears Cancel so a press during an earlier command does not stop this one.
		cancelled = false;
		// Each streamed line is appended on the display thread, and null lines are skipped.
		Consumer<String> lines = line -> {
			if (line != null) {
				SwtHelper.runAsync(() -> append(line));
			}
		};
		background(() -> session.executeSafely(command, lines, () -> cancelled,
				(title, message, error) -> SwtHelper.runAsync(() -> append(message + " " + error.getMessage() + "\n"))));
	}

	/** Runs the shell call off the UI thread; its result's status (and text when nothing streamed) is shown. */
	private void background(java.util.function.Supplier<ShellOutput> call) {
		// Counted before the thread starts, so isRunningCommand is true at once.
		runningCommands++;
		Thread worker = new Thread(() -> {
			ShellOutput result = call.get();
			SwtHelper.runAsync(() -> {
				runningCommands--;
				if (isDisposed()) {
					return;
				}
				String text = result.getText();
				// Only these fixed result texts are appended here; other output reaches the pane
				// as streamed lines.
				if ("Busy".equals(text) || "Cancelled".equals(text) || "Query execution failed".equals(text)) {
					append(text + "\n");
				}
				// shell is read again here; after stopShell it is null, the ShellStatus overload
				// gets null and the status line stays as it was.
				showStatus(shell == null ? null : shell.getStatus());
				// a find run with redirection on shows its result in a collection tab
				if (result.getShellQueryInfo() instanceof ShellFindQueryInfo query && getConnectionInfo() != null) {
					DocumentsPanel.open(getConnectionInfo(), query);
				}
			});
		}, "IntelliShell command");
		worker.setDaemon(true);
		worker.start();
	}

	private void append(String text) {
		if (!isDisposed() && text != null) {
			output.append(text);
			// Scrolls so the last line stays in view.
			output.setTopIndex(output.getLineCount() - 1);
		}
	}

	private void showStatus(String text) {
		// Posts to the display thread, so the start thread and progress callbacks can call it; a
		// disposed label is skipped.
		SwtHelper.runAsync(() -> {
			if (!statusLine.isDisposed()) {
				statusLine.setText(text);
			}
		});
	}

	private void showStatus(ShellStatus status) {
		if (status != null) {
			// The reported database becomes the tab's, so a switch made in a script is saved and
			// completion follows it; fireStateChanged signals the change.
			database = status.getDatabase();
			showStatus("Host: " + status.getHost() + "    Database: " + status.getDatabase() + "    User: "
					+ StringUtils.defaultIfBlank(status.getUser(), "<none>"));
			fireStateChanged();
		}
	}

	/** The connection's client, or that of the connection opened for it when the tab has none. */
	private static MongoClient schemaClient(ConnectionInfo connection) {
		// Prefers the tab connection's client; otherwise uses an open connection with the same id,
		// or else one opened from the options.
		if (connection.getClient() != null) {
			return connection.getClient();
		}
		t3.dataman.mongodb.app.ConnectionManager manager = Application.getInstance().getConnectionManager();
		ConnectionInfo open = manager.getConnection(connection.getConnectionId());
		return (open != null ? open : manager.openConnection(connection.getOptions(), null)).getClient();
	}

	private void stopShell() {
		MongoShell session = shell;
		// Cleared first, so later commands and background results see no shell.
		shell = null;
		if (session != null) {
			// Stopping runs on its own daemon thread, so disposing the tab does not block on it.
			Thread stopper = new Thread(() -> session.stop(true), "IntelliShell stop");
			stopper.setDaemon(true);
			stopper.start();
		}
	}

	@Override
	public TabState getState() {
		IntelliShellState state = new IntelliShellState();
		saveConnectionState(state);
		saveTabState(state);
		// database and legacy are the values the restoring constructor reads back.
		state.put("database", database);
		state.put("legacy", legacy);
		return state;
	}

	/** The saved state of an IntelliShell tab. */
	static class IntelliShellState extends TabState {
		private static final long serialVersionUID = 1L;
	}
}
