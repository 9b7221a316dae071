/*
 * Exercises AiHelperPanel inside a started main window. Before each test, a MongoStub connection
 * is added to the tree and opened, and tabs for orders, a long-named collection and items are
 * opened. After each test, the window is disposed, the connection unlinked and the saved tabs and
 * attachments reset. The tests check how the panel follows the selected tab, attaches tabs, draws
 * them as chips, restores attachments on restart and orders chat sessions. waitFor pumps the SWT
 * loop between steps.
 */
package t3.dataman.gui.chatGPT.attachments;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.mongo.MongoStub;
import t3.dataman.gui.Application;
import t3.dataman.gui.DataManApp;
import t3.dataman.gui.MainWindow;
import t3.mcp.tabs.OpenTab;
import t3.mcp.tabs.TabRegistry;
import t3.utils.connectiontree.ConnectionNode;
import t3.utils.connectiontree.ConnectionTreeView;
import t3.utils.connectiontree.OpenConnectionNode;
import t3.utils.connman.ConnectionManager;
import t3.utils.connman.ConnectionOptions;
import t3.utils.connman.hosts.ServerAddress;
import t3.utils.connman.ssl.SslOptions;
import t3.utils.settings.ShortcutChangeNotifier;
import utils.docsview.DocumentsPanel;

class AiHelperPanelTest {

	private final Display display = Display.getDefault();
	private MongoStub stub;
	private MainWindow window;
	private ConnectionOptions options;

	@BeforeEach
	void start(@TempDir Path home) throws Exception {
		System.setProperty(ShortcutChangeNotifier.FILE_PROPERTY, home.resolve("settings.properties").toString());
		stub = MongoStub.start(0);
		window = DataManApp.start(display);
		options = new ConnectionOptions();
		options.setName("helper");
		// Port 0 lets MongoStub pick the port, which is read back here.
		options.setHosts(List.of(new ServerAddress("127.0.0.1", stub.getPort())));
		ConnectionTreeView tree = Application.getInstance().getConnectionTreeView();
		tree.addConnection(options, new SslOptions(), null);
		// The new node is found by its connectionId property, which holds the options' id as a
		// string.
		Object node = tree.getRootNodes().stream().filter(n -> n instanceof ConnectionNode c
				&& c.getProperty("connectionId").equals(options.getId().toString())).findFirst().orElseThrow();
		java.util.concurrent.CompletableFuture<OpenConnectionNode> opening = tree.open(node);
		// open returns at once, so the loop is pumped until the future is done and get does not
		// block.
		waitFor(opening::isDone);
		OpenConnectionNode open = opening.get();
		for (String name : List.of("orders", "customers_with_a_long_name", "items")) {
			// items is opened last and is the tab the first test expects the panel to follow.
			DocumentsPanel.open(open.getConnectionInfo(), "shop", name);
		}
	}

	@AfterEach
	void stop() {
		// A test may already have closed the window.
		if (!window.isDisposed()) {
			window.getShell().dispose();
		}
		stub.stop();
		// the settings store and the saved connections are shared with the later tests
		if (ConnectionManager.getInstance().getConnection(options.getId()) != null) {
			ConnectionManager.getInstance().getResourceTree()
					.unlinkResources(List.of(ConnectionManager.getInstance().getConnection(options.getId())));
		}
		// Resets the saved open tabs and attachments so the next test does not restore this one's.
		ShortcutChangeNotifier.getInstance().put("tabs.open", null);
		ShortcutChangeNotifier.getInstance().put(AiHelperPanel.ATTACHMENTS, null);
	}

	@Test
	void followsTheActiveTabAttachesRemovesAndShowsChips() {
		AiHelperPanel panel = panel(window);
		CTabFolder folder = window.getTabFolder();
		waitFor(() -> label(panel.selection.getSelectedTab().orElse(null)).equals("shop.items"));

		select(folder, 1);
		waitFor(() -> label(panel.selection.getSelectedTab().orElse(null)).startsWith("shop.customers"));
		// Attaches the tab being followed, the long-named one.
		click(panel.attach);
		select(folder, 0);
		// The display count is the followed tab plus the attached ones: orders and the one
		// attached make 2.
		waitFor(() -> panel.selection.getDisplayCount() == 2);
		// selected first, then the attached ones; long labels cut to 17 characters and an ellipsis
		assertEquals(List.of("shop.orders", "shop.customers_wi\u2026"), chipLabels(panel));
		// Waiting until heightHint covers one chip ensures the chips have been laid out before
		// their sizes are read.
		waitFor(() -> ((GridData) panel.chips.getLayoutData()).heightHint >= panel.chips.getChildren()[0].getSize().y);
		// the height follows the width the chips get inside the panel's margins: one row, then two
		int rowWidth = panel.chips.computeSize(SWT.DEFAULT, SWT.DEFAULT).x;
		int chipHeight = panel.chips.getChildren()[0].getSize().y;
		// rowWidth fits every chip on one row. With 50 pixels more they stay on one row; with only
		// 5 more the margins leave too little room and they wrap. Switching to another tab and
		// back makes the panel lay the chips out again.
		for (int width : new int[] { rowWidth + 50, rowWidth + 5 }) {
			panel.setSize(width, panel.getSize().y);
			select(folder, 2);
			select(folder, 0);
			// True when being two rows high matches whether this is the narrow width.
			waitFor(() -> ((GridData) panel.chips.getLayoutData()).heightHint >= 2 * chipHeight == (width == rowWidth + 5));
		}

		// The attached tab is the second chip, so renaming it must relabel that chip.
		folder.getItem(1).setText("renamed");
		waitFor(() -> chipLabels(panel).contains("renamed"));
		Control[] chips = panel.chips.getChildren();
		Control[] parts = ((Composite) chips[1]).getChildren();
		// The last child of a chip is its remove control, which reacts to MouseUp.
		parts[parts.length - 1].notifyListeners(SWT.MouseUp, new Event());
		assertEquals(0, panel.selection.getAttachedCount());

		click(panel.attach);
		// Orders is attached and then closed, so the attachment goes with it.
		folder.getItem(0).dispose();
		waitFor(() -> panel.selection.isAttachedEmpty());

		// up to ten; the removed tab (now the first) is not followed again
		for (int i = 0; i < 10; i++) {
			DocumentsPanel.open(((DocumentsPanel) folder.getItem(0).getControl()).getConnectionInfo(), "shop", "c" + i);
		}
		// Indexes 1 to 11 make eleven attach clicks over twelve tabs, and the count must stop at
		// ten.
		for (int i = 1; i < folder.getItemCount(); i++) {
			int index = i;
			select(folder, index);
			waitFor(() -> panel.selection.getSelectedTab().map(TabModel::position).orElse(-1) == index);
			click(panel.attach);
		}
		assertEquals(10, panel.selection.getAttachedCount());
		assertFalse(panel.attach.getEnabled());

		// a removed connection takes its tabs along
		ConnectionManager.getInstance().getResourceTree()
				.unlinkResources(List.of(ConnectionManager.getInstance().getConnection(options.getId())));
		// The tree refresh after unlinking is what lets the panel see that the tabs are gone.
		Application.getInstance().getConnectionTreeView().refresh(false);
		waitFor(() -> panel.selection.isDisplayEmpty());

		// entries without an id are each shown
		for (String name : List.of("a", "b")) {
			panel.selection.addAttachedTab(new TabModel(TabKind.TAB, null, null, name, OpenTab.Type.CONNECTION, 0, null, null, 0));
		}
		// Two means the two null ids were not merged as duplicates.
		assertEquals(2, panel.selection.getDisplayCount());
	}

	@Test
	void attachmentsRebindToTheRestoredTabsAndUnknownOnesAreDropped() {
		AiHelperPanel panel = panel(window);
		CTabFolder folder = window.getTabFolder();
		// Attaches the tabs at positions 0 and 2, orders and items.
		for (int i : new int[] { 0, 2 }) {
			select(folder, i);
			waitFor(() -> panel.selection.getSelectedTab().map(TabModel::position).orElse(-1) == i);
			click(panel.attach);
		}
		// Closing saves the attachments as a JSON array under ATTACHMENTS.
		window.getShell().close();
		ShortcutChangeNotifier settings = ShortcutChangeNotifier.getInstance();
		String saved = settings.get(AiHelperPanel.ATTACHMENTS, null);
		// Adds an entry with a random id that matches no tab, to check that unknown entries are
		// dropped on restore.
		settings.put(AiHelperPanel.ATTACHMENTS, saved.replace("]", ", {\"id\": \"" + java.util.UUID.randomUUID()
				+ "\", \"title\": \"gone\", \"position\": 7, \"group\": \"COLLECTION\"}]"));

		window = DataManApp.start(display);
		AiHelperPanel restored = panel(window);
		waitFor(() -> restored.selection.getAttachedCount() == 2);
		List<Object> ids = new ArrayList<>();
		TabRegistry.getInstance().getTabs().forEach(tab -> ids.add(tab.getTabId()));
		// The attachments must carry the restored tabs' ids at positions 0 and 2, in that order.
		assertEquals(List.of(ids.get(0), ids.get(2)), restored.selection.copyAttachedTabs().stream().map(TabModel::getId).toList());
	}

	@Test
	void newSessionsComeFirstAndAUsedOneMovesUp() {
		AiHelperPanel panel = panel(window);
		click(panel.newSession);
		click(panel.newSession);
		// Each new session goes first, so two clicks give Session 2 above Session 1.
		assertEquals(List.of("Session 2", "Session 1"), List.of(panel.sessionList.getItems()));
		panel.sessionList.select(1);
		// Opening Session 1 with DefaultSelection moves it back to the top.
		panel.sessionList.notifyListeners(SWT.DefaultSelection, new Event());
		assertEquals(List.of("Session 1", "Session 2"), List.of(panel.sessionList.getItems()));
	}

	private static AiHelperPanel panel(MainWindow window) {
		// The panel is a sibling of the tab folder, found by its type.
		return (AiHelperPanel) List.of(window.getTabFolder().getParent().getChildren()).stream()
				.filter(c -> c instanceof AiHelperPanel).findFirst().orElseThrow();
	}

	private static String label(TabModel tab) {
		return tab == null ? "" : tab.getLabel();
	}

	private static List<String> chipLabels(AiHelperPanel panel) {
		List<String> labels = new ArrayList<>();
		for (Control chip : panel.chips.getChildren()) {
			Control[] parts = ((Composite) chip).getChildren();
			// The label is the second-to-last child of a chip, just before the remove control.
			labels.add(((Label) parts[parts.length - 2]).getText());
		}
		return labels;
	}

	private static void click(Control button) {
		button.notifyListeners(SWT.Selection, new Event());
	}

	private void select(CTabFolder folder, int index) {
		folder.setSelection(index);
		// setSelection sends no Selection event, so it is sent by hand to reach the panel's
		// listener.
		folder.notifyListeners(SWT.Selection, new Event());
	}

	private void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 30000;
		while (!condition.getAsBoolean()) {
			assertTrue(System.currentTimeMillis() < end, "timed out");
			if (!display.readAndDispatch()) {
				// The empty timer wakes sleep after 50 ms, so conditions changed by other threads
				// are polled again even without UI events.
				display.timerExec(50, () -> { });
				display.sleep();
			}
		}
	}
}
