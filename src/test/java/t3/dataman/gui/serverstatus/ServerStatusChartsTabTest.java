/*
 * Tests the server status charts tab three ways: a UI run that opens it from the connection tree,
 * feeds it traffic, changes its settings and checks they return after the app is exited and
 * started again; a unit test of delta series in ChartGroup; and a server that refuses serverStatus
 * to a connection without login. Tabs and settings persist through ShortcutChangeNotifier into a
 * file under the temporary home, which is how the restarted window gets its tabs back. waitFor
 * pumps the display while polling, so chart updates and tab restores can run on the test thread.
 */
package t3.dataman.gui.serverstatus;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import org.bson.Document;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;
import com.mongodb.client.MongoCollection;

import stubs.mongo.MongoStub;
import t3.dataman.gui.Application;
import t3.dataman.gui.DataManApp;
import t3.dataman.gui.MainWindow;
import t3.utils.connectiontree.ConnectionNode;
import t3.utils.connectiontree.ConnectionTreeView;
import t3.utils.connman.ConnectionOptions;
import t3.utils.connman.hosts.ServerAddress;
import t3.utils.connman.ssl.SslOptions;
import t3.utils.gui.charts.line.fx.swt.ChartCanvas;
import t3.utils.settings.ShortcutChangeNotifier;
import t3.utils.swt.tabs.ConnectionTab;

class ServerStatusChartsTabTest {

	private final Display display = Display.getDefault();

	@Test
	void openedFromTheTreeChartsTheTrafficSavesSettingsAndComesBackAfterRestart(@TempDir Path home) throws Exception {
		System.setProperty(ShortcutChangeNotifier.FILE_PROPERTY, home.resolve("settings.properties").toString());
		MongoStub stub = MongoStub.start(0);
		// A separate driver client writes the documents that show up as traffic in the charts.
		try (MongoClient client = MongoClients.create(stub.getConnectionString())) {
			MainWindow window = DataManApp.start(display);
			ConnectionTreeView tree = Application.getInstance().getConnectionTreeView();
			ConnectionOptions options = new ConnectionOptions();
			options.setName("charts");
			options.setHosts(List.of(new ServerAddress("127.0.0.1", stub.getPort())));
			tree.addConnection(options, new SslOptions(), null);
			// The node is matched by its connectionId property against the id of the options just
			// added.
			Object node = tree.getRootNodes().stream()
					.filter(n -> n instanceof ConnectionNode c && c.getProperty("connectionId").equals(options.getId().toString())).findFirst().orElseThrow();
			tree.getViewer().setSelection(new StructuredSelection(node));
			Menu menu = tree.getViewer().getTree().getMenu();
			menu.notifyListeners(SWT.Show, new Event());
			Arrays.stream(menu.getItems()).filter(item -> item.getText().equals("Server Status")).findFirst()
					.orElseThrow().notifyListeners(SWT.Selection, new Event());
			waitFor(() -> window.getTabFolder().getItemCount() == 1);
			ServerStatusChartsTab tab = (ServerStatusChartsTab) window.getTabFolder().getItem(0).getControl();
			assertEquals("Server Status: charts", window.getTabFolder().getItem(0).getText());
			// The tab holds nine chart groups, indexes 0 to 8.
			assertEquals(9, tab.chartGroups.size());

			// counters read into the series; the insert series shows the inserts of one period
			MongoCollection<Document> docs = client.getDatabase("shop").getCollection("orders");
			ChartSeries inserts = tab.chartGroups.get(0).series.get(2);
			// Each poll inserts one more document, so inserts keep arriving until a sampled period
			// shows a count above zero.
			waitFor(() -> {
				docs.insertOne(new Document("n", 1));
				return inserts.data.stream().anyMatch(point -> point.getYValue().longValue() > 0);
			});
			assertFalse(tab.chartGroups.get(3).series.get(0).data.isEmpty());

			// The first Combo in the tab is the period chooser; "1 sec" is stored as 1000 ms.
			find(tab, Combo.class, combo -> true).setText("1 sec");
			assertEquals(1000, ShortcutChangeNotifier.getInstance().getServerStatusPeriod());
			// The chosen charts are stored as their indexes joined by commas; all nine are shown.
			assertEquals("0,1,2,3,4,5,6,7,8", ShortcutChangeNotifier.getInstance().get("serverStatus.charts", null));

			// a right click on the middle chart (Current Network Requests) opens its series menu
			ChartCanvas canvas = find(tab, ChartCanvas.class, c -> true);
			// The click is sent only once the canvas's scene has a width, so the point lands on
			// laid-out charts.
			waitFor(() -> canvas.getScene() != null && canvas.getScene().getWidth() > 0);
			// optionsMenu is private, so it is read by reflection to check its items.
			Field menuField = ServerStatusChartsTab.class.getDeclaredField("optionsMenu");
			menuField.setAccessible(true);
			Menu seriesMenu = (Menu) menuField.get(tab);
			// A right-button press and release at the centre of the canvas.
			mouse(canvas, SWT.MouseDown, canvas.getSize().x / 2, canvas.getSize().y / 2);
			mouse(canvas, SWT.MouseUp, canvas.getSize().x / 2, canvas.getSize().y / 2);
			waitFor(() -> seriesMenu.getItemCount() == 2);
			seriesMenu.setVisible(false);
			MenuItem requests = seriesMenu.getItem(1);
			assertEquals("Number of requests", requests.getText());
			// notifyListeners does not toggle the check, so it is cleared by hand before the
			// event; this series is expected to stay hidden after the restart.
			requests.setSelection(false);
			requests.notifyListeners(SWT.Selection, new Event());
			// The pause is expected to persist as paused after the restart.
			find(tab, Button.class, b -> b.getText().equals("Pause Charts")).notifyListeners(SWT.Selection, new Event());
			// a second tab on the connection: after the restart both wait on the one open of it
			menu.notifyListeners(SWT.Show, new Event());
			Arrays.stream(menu.getItems()).filter(item -> item.getText().equals("Server Status")).findFirst()
					.orElseThrow().notifyListeners(SWT.Selection, new Event());
			waitFor(() -> window.getTabFolder().getItemCount() == 2);

			// The File menu's Exit closes the whole window, which saves the open tabs.
			Arrays.stream(window.getMenuBar().getItem(0).getMenu().getItems()).filter(i -> i.getText().equals("E&xit"))
					.findFirst().orElseThrow().notifyListeners(SWT.Selection, new Event());
			assertTrue(window.isDisposed());

			// The same settings file is read again, so both tabs are restored.
			MainWindow restarted = DataManApp.start(display);
			waitFor(() -> restarted.getTabFolder().getItemCount() == 2);
			ServerStatusChartsTab restored = (ServerStatusChartsTab) restarted.getTabFolder().getItem(0).getControl();
			ServerStatusChartsTab second = (ServerStatusChartsTab) restarted.getTabFolder().getItem(1).getControl();
			waitFor(() -> restored.getConnectionInfo() != null && second.getConnectionInfo() != null);
			// Both restored tabs share one connection object, and the tree lists only that
			// connection.
			assertSame(restored.getConnectionInfo(), second.getConnectionInfo());
			assertEquals(List.of(restored.getConnectionInfo()), Application.getInstance().getConnectionTreeView().getConnections());
			// runCommand throws if the restored client cannot reach the server.
			restored.getConnectionInfo().getClient().getDatabase("admin").runCommand(new Document("ping", 1));
			assertEquals("Server Status: charts", restarted.getTabFolder().getItem(0).getText());
			assertTrue(restored.paused.get());
			assertFalse(restored.chartGroups.get(4).series.get(0).visible);
			assertEquals(1000, restored.getState().get("timePeriod"));
			// The combo shows the restored period too, not just the state.
			assertEquals("1 sec", find(restored, Combo.class, combo -> true).getText());

			// a state saved with period 0 restores with the default period instead of failing in Timer
			ChartsState state = restored.getState();
			// The same state object is changed and passed back to restoreTab to build a further
			// tab.
			state.put("timePeriod", 0);
			ServerStatusChartsTab again = (ServerStatusChartsTab) ConnectionTab.restoreTab(restarted.getTabFolder(), state);
			waitFor(() -> again.getConnectionInfo() != null);
			assertEquals(2000, again.getState().get("timePeriod"));
			// a tab restored before its connection opens takes the charts chosen in Select Charts
			state.put("connectionId", null);
			ServerStatusChartsTab waiting = (ServerStatusChartsTab) ConnectionTab.restoreTab(restarted.getTabFolder(), state);
			// Queued before openSettings, so it runs from the event loop once the Select Charts
			// dialog is open and presses its default button.
			display.asyncExec(() -> Arrays.stream(display.getShells()).filter(s -> "Select Charts".equals(s.getText())).findFirst()
					.orElseThrow().getDefaultButton().notifyListeners(SWT.Selection, new Event()));
			waiting.openSettings();
			// Drains the pending events before the window is disposed.
			while (display.readAndDispatch()) {
			}
			MainWindow.getShell().dispose();
		} finally {
			// Clears the saved tabs, so a later start does not restore these.
			ShortcutChangeNotifier.getInstance().put("tabs.open", null);
			stub.stop();
		}
	}

	@Test
	void deltaSeriesShowTheChangeOfEachPeriod() {
		ChartSeries total = new ChartSeries("Bytes in", "network.bytesIn", false);
		ChartSeries delta = new ChartSeries("Bytes in", "network.bytesIn", true);
		ChartGroup group = new ChartGroup(0, "Traffic", "", List.of(total, delta));
		group.setPeriod(1, java.util.concurrent.TimeUnit.SECONDS);
		group.update(Document.parse("{network: {bytesIn: 100}}"));
		group.update(Document.parse("{network: {bytesIn: 130}}"));
		group.update(Document.parse("{network: {bytesIn: 180}}"));
		assertEquals(List.of(100, 130, 180), total.data.stream().map(p -> p.getYValue().intValue()).toList());
		// Totals are compared as ints, while deltas are expected as Long values.
		assertEquals(List.of(30L, 50L), delta.data.stream().map(p -> p.getYValue()).toList());
		group.clear();
		group.update(Document.parse("{network: {bytesIn: 200}}"));
		assertTrue(delta.data.isEmpty());
	}

	@Test
	void unauthorizedServerStatusShowsItsErrorOnceAndStopsReading() {
		MongoStub stub = MongoStub.start(0);
		stub.requireAuth();
		Shell shell = new Shell(display);
		try {
			shell.setLayout(new FillLayout());
			ConnectionOptions options = new ConnectionOptions();
			options.setName("locked");
			options.setHosts(List.of(new ServerAddress("127.0.0.1", stub.getPort())));
			ServerStatusChartsTab tab = ServerStatusChartsTab.create(new CTabFolder(shell, SWT.NONE),
					Application.getInstance().getConnectionManager().openConnection(options, null));
			shell.open();
			// the error dialog is modal: a timer sees and closes each one from inside its event loop
			Set<Shell> seen = new HashSet<>();
			// An array holds the runnable, so the runnable can schedule itself again.
			Runnable[] watch = new Runnable[1];
			watch[0] = () -> {
				errorShells().forEach(dialog -> {
					seen.add(dialog);
					dialog.close();
				});
				// Scheduled again every 100 ms, so a dialog that appears later is seen too.
				display.timerExec(100, watch[0]);
			};
			display.timerExec(100, watch[0]);
			waitFor(() -> !seen.isEmpty());
			// Watching goes on for 4 more seconds; any repeated error dialog would be added to
			// seen.
			long until = System.currentTimeMillis() + 4000;
			waitFor(() -> System.currentTimeMillis() > until);
			// A negative delay cancels the pending timer.
			display.timerExec(-1, watch[0]);
			// Exactly one distinct error dialog appeared.
			assertEquals(1, seen.size());
			// After the error the tab stops reading, so its executor is shut down.
			assertTrue(tab.chartExecutor.isShutdown());
		} finally {
			shell.dispose();
			stub.stop();
		}
	}

	/**
	 * Error dialogs are recognised by their title, skipping ones already disposed.
	 */
	private Stream<Shell> errorShells() {
		return Arrays.stream(display.getShells())
				.filter(s -> !s.isDisposed() && "Insufficient permissions on $admin database".equals(s.getText()));
	}

	private static void mouse(Control control, int type, int x, int y) {
		Event event = new Event();
		event.x = x;
		event.y = y;
		event.button = 3;
		event.count = 1;
		// Button 3 is reported as held in stateMask only on release, since it is pressed until
		// then.
		event.stateMask = type == SWT.MouseUp ? SWT.BUTTON3 : 0;
		control.notifyListeners(type, event);
	}

	@SuppressWarnings("unchecked")
	private static <T extends Control> T find(Composite parent, Class<T> type, java.util.function.Predicate<T> test) {
		for (Control child : parent.getChildren()) {
			if (type.isInstance(child) && test.test((T) child)) {
				return (T) child;
			}
			if (child instanceof Composite composite) {
				T found = find(composite, type, test);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	private void waitFor(BooleanSupplier condition) {
		// Fails after 30 seconds; the empty 50 ms timer wakes sleep so the condition is checked
		// again.
		long end = System.currentTimeMillis() + 30000;
		while (!condition.getAsBoolean()) {
			assertTrue(System.currentTimeMillis() < end, "timed out");
			if (!display.readAndDispatch()) {
				display.timerExec(50, () -> { });
				display.sleep();
			}
		}
	}
}
