package t3.dataman.gui;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;

import org.pmw.tinylog.Logger;

import t3.dataman.gui.chatGPT.attachments.AiHelperPanel;
import t3.dataman.gui.intellishell.RunScriptDialog;
import t3.mcp.context.McpContext;
import t3.mcp.server.ToolServer;
import t3.mcp.tabs.TabRegistry;
import t3.utils.Diagnostics;
import t3.utils.d.tree.OperationModel;
import t3.utils.d.tree.OperationTreeView;
import t3.utils.d.tree.OperationsPanel;
import t3.utils.gui.AcceleratorWidget;
import t3.utils.operations.OperationCallback;
import t3.utils.settings.ShortcutChangeNotifier;
import t3.utils.shortcut.AcceleratorSupport;
import t3.utils.shortcut.KeyBindingIds;
import t3.utils.shortcut.ShortcutListeners;
import t3.utils.shortcut.ShortcutRegistry;
import t3.utils.swt.tabs.ConnectionTab;

/**
 * The application window: the connections view on the left, the tabs in the centre with the AI Helper beside them
 * and the operations panel at the bottom.
 */
public class MainWindow {

	public static final String MCP_PORT = "mcp.port";

	private static MainWindow instance;

	private final Shell shell;
	private final Menu menuBar;
	private final Composite connectionsArea;
	private final CTabFolder tabFolder;
	private final Composite operationsArea;
	private final OperationCallback operationCallback = new OperationCallback();
	private final OperationsPanel operationsPanel;
	private final AiHelperPanel aiHelper;

	public MainWindow(Display display) {
		instance = this;
		shell = new Shell(display);
		shell.setText(Diagnostics.getProductName());
		shell.setLayout(new FillLayout());
		shell.setSize(1200, 800);

		menuBar = new Menu(shell, SWT.BAR);
		shell.setMenuBar(menuBar);
		Menu fileMenu = addMenu("&File");
		addItem(fileMenu, "&New Connection...", KeyBindingIds.FILE_NEW_CONNECTION, () -> getConnectionsView().newConnection());
		addItem(fileMenu, "E&xit", KeyBindingIds.FILE_EXIT, () -> shell.close());
		Menu toolsMenu = addMenu("&Tools");
		addItem(toolsMenu, "&Run IntelliShell Script...", KeyBindingIds.TOOLS_RUN_INTELLISHELL_SCRIPT,
				() -> RunScriptDialog.open(this));
		addItem(toolsMenu, "&Export to SQL...", KeyBindingIds.TOOLS_EXPORT_TO_SQL, app.utils.sqlexport.ExportJobDialog::openForSelection);
		addItem(toolsMenu, "&Keyboard Shortcuts...", KeyBindingIds.TOOLS_KEYBOARD_SHORTCUTS,
				() -> new KeyboardShortcutsDialog(shell).open());

		// The app-wide shortcut table sees the key presses of every control in this window.
		KeyListener shortcuts = ShortcutListeners.keyListener(ShortcutRegistry.INSTANCE.getShortcutTable());
		Listener keyFilter = e -> {
			if (e.widget instanceof Control control && control.getShell() == shell) {
				KeyEvent event = new KeyEvent(e);
				shortcuts.keyPressed(event);
				e.doit = event.doit;
			}
		};
		display.addFilter(SWT.KeyDown, keyFilter);
		shell.addDisposeListener(e -> display.removeFilter(SWT.KeyDown, keyFilter));

		SashForm vertical = new SashForm(shell, SWT.VERTICAL);
		SashForm horizontal = new SashForm(vertical, SWT.HORIZONTAL);
		connectionsArea = new Composite(horizontal, SWT.NONE);
		connectionsArea.setLayout(new FillLayout());
		tabFolder = new CTabFolder(horizontal, SWT.BORDER | SWT.CLOSE);
		aiHelper = new AiHelperPanel(horizontal, tabFolder);
		horizontal.setWeights(22, 58, 20);
		operationsArea = new Composite(vertical, SWT.NONE);
		operationsArea.setLayout(new FillLayout());
		operationsPanel = new OperationsPanel(operationsArea, this, operationCallback);
		vertical.setWeights(75, 25);
	}

	public static MainWindow getInstance() {
		return instance;
	}

	/**
	 * The connections view of the window.
	 */
	public t3.utils.connectiontree.ConnectionTreeView getConnectionsView() {
		return Application.getInstance().getConnectionTreeView();
	}

	/**
	 * The live connections.
	 */
	public t3.dataman.mongodb.app.ConnectionManager getConnectionManager() {
		return Application.getInstance().getConnectionManager();
	}

	public static Shell getShell() {
		return instance == null ? null : instance.shell;
	}

	/**
	 * Opens the window with the tabs that were open when it last closed; they are saved again when it closes.
	 */
	public void open() {
		// The open tabs the MCP tools see: a tab added, renamed or closed redraws the folder; a tab's connection,
		// database or collection changing is its SWT.Modify.
		Listener tabsChanged = e -> {
			if (!tabFolder.isDisposed() && (e.type != SWT.Modify || e.widget instanceof ConnectionTab)) {
				TabRegistry.getInstance().update(tabFolder);
			}
		};
		tabFolder.addListener(SWT.Paint, tabsChanged);
		tabFolder.addListener(SWT.Selection, tabsChanged);
		shell.getDisplay().addFilter(SWT.Modify, tabsChanged);
		shell.addDisposeListener(e -> shell.getDisplay().removeFilter(SWT.Modify, tabsChanged));
		startMcpServer();
		shell.open();
		ConnectionTab.restoreTabs(tabFolder);
		aiHelper.restore();
		shell.addListener(SWT.Close, e -> ConnectionTab.saveTabs(tabFolder));
	}

	/**
	 * Serves the MCP tools on 127.0.0.1 at the port of the setting {@value #MCP_PORT} while the window is open.
	 */
	private void startMcpServer() {
		String port = ShortcutChangeNotifier.getInstance().get(MCP_PORT, "8765");
		ToolServer server;
		try {
			server = ToolServer.start(Integer.parseInt(port),
					new McpContext(Application.getInstance().getConnectionManager()));
		} catch (Exception e) {
			Logger.warn(e, "The MCP server could not start on port " + port);
			return;
		}
		shell.addDisposeListener(e -> {
			try {
				server.stop();
			} catch (Exception error) {
				Logger.warn(error, "The MCP server could not stop");
			}
		});
	}

	public boolean isDisposed() {
		return shell.isDisposed();
	}

	public Menu getMenuBar() {
		return menuBar;
	}

	public Composite getConnectionsArea() {
		return connectionsArea;
	}

	public CTabFolder getTabFolder() {
		return tabFolder;
	}

	public Composite getOperationsArea() {
		return operationsArea;
	}

	/**
	 * The task manager of the background operations that the operations panel shows.
	 */
	public OperationCallback getOperationCallback() {
		return operationCallback;
	}

	public OperationModel getOperationModel() {
		return operationsPanel.getModel();
	}

	public OperationTreeView getOperationTree() {
		return operationsPanel.getTree();
	}

	/**
	 * Adds a menu to the menu bar, or returns the one with this text.
	 */
	public Menu addMenu(String text) {
		for (MenuItem header : menuBar.getItems()) {
			if (header.getText().equals(text))
				return header.getMenu();
		}
		MenuItem header = new MenuItem(menuBar, SWT.CASCADE);
		header.setText(text);
		Menu menu = new Menu(shell, SWT.DROP_DOWN);
		header.setMenu(menu);
		return menu;
	}

	/**
	 * Adds an item that runs the given action to a menu, with the shortcut's key combinations; they follow the
	 * user's settings.
	 */
	public MenuItem addItem(Menu menu, String text, KeyBindingIds shortcut, Runnable action) {
		AcceleratorWidget item = new AcceleratorWidget(menu, SWT.PUSH);
		item.setText(text);
		item.addListener(SWT.Selection, e -> action.run());
		AcceleratorSupport.bindAccelerator(item, shortcut, ShortcutRegistry.INSTANCE.getShortcutTable());
		return item;
	}
}
