package t3.utils.swt.tabs;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Text;
import org.pmw.tinylog.Logger;

import t3.dataman.gui.Application;
import t3.utils.connectiontree.ConnectionNode;
import t3.utils.connectiontree.OpenConnectionNode;
import t3.utils.connman.ConnectionInfo;
import t3.utils.settings.ShortcutChangeNotifier;
import t3.utils.state.RestoreContext;
import t3.utils.state.TabState;
import t3.utils.swt.SwtHelper;

/**
 * A tab of the main window that works on a connection. Created in a {@link CTabFolder}, it makes its own tab item.
 * Its state ({@link #getState()}) is saved when the window closes, and at the next start the tab is made again
 * through its constructor {@code (its TabState class, RestoreContext)}, which may be private; the context gives the
 * "parent" composite. A change of state is sent to SWT.Modify listeners.
 */
public abstract class ConnectionTab extends Composite {

	private static final String OPEN_TABS = "tabs.open";

	private ConnectionInfo connectionInfo;
	private String connectionId;
	private String databaseName;
	private String collectionName;
	private boolean restored;
	private final CTabItem tabItem;
	private final Map<String, Control> widgets = new LinkedHashMap<>();

	protected ConnectionTab(Composite parent, int style, ConnectionInfo connectionInfo) {
		super(parent, style);
		this.connectionInfo = connectionInfo;
		if (parent instanceof CTabFolder folder) {
			tabItem = new CTabItem(folder, SWT.CLOSE);
			tabItem.setControl(this);
			tabItem.addDisposeListener(e -> dispose());
			addDisposeListener(e -> tabItem.dispose());
		} else {
			tabItem = null;
		}
	}

	/**
	 * Shows the tab once it is built.
	 */
	public void initialize() {
		if (tabItem != null) {
			tabItem.getParent().setSelection(tabItem);
		}
		layout(true, true);
	}

	public void setTitle(String title) {
		if (tabItem != null) {
			tabItem.setText(title);
		}
	}

	public String getTitle() {
		return tabItem == null ? null : tabItem.getText();
	}

	public void markRestored() {
		restored = true;
	}

	public boolean isRestored() {
		return restored;
	}

	public ConnectionInfo getConnectionInfo() {
		return connectionInfo;
	}

	/**
	 * The id of the tab's connection; a restored tab keeps it while its connection is not open.
	 */
	public String getConnectionId() {
		return connectionInfo != null ? connectionInfo.getConnectionId().toString() : connectionId;
	}

	public String getDatabaseName() {
		return databaseName;
	}

	public String getCollectionName() {
		return collectionName;
	}

	/**
	 * The database and collection the tab works on.
	 */
	public void setNamespace(String databaseName, String collectionName) {
		this.databaseName = databaseName;
		this.collectionName = collectionName;
	}

	public void fireStateChanged() {
		notifyListeners(SWT.Modify, new Event());
	}

	/**
	 * Saves and restores the widget's value (text or selection) with the tab's state.
	 */
	public void registerWidget(Control widget, String name) {
		widgets.put(name, widget);
	}

	public abstract TabState getState();

	public void saveConnectionState(TabState state) {
		state.put("connectionId", getConnectionId());
		state.put("databaseName", databaseName);
		state.put("collectionName", collectionName);
	}

	public void saveTabState(TabState state) {
		state.put("tabClass", getClass().getName());
		state.put("title", getTitle());
		widgets.forEach((name, widget) -> {
			if (widget instanceof Button button) {
				state.put("widget." + name, button.getSelection());
			} else if (widget instanceof Combo combo) {
				state.put("widget." + name, combo.getText());
			} else if (widget instanceof Text text) {
				state.put("widget." + name, text.getText());
			}
		});
	}

	/**
	 * Restores the registered widgets, then finds the saved connection among the open ones or opens it in the
	 * connections view, and hands it on (on the UI thread). A connection that cannot be opened leaves the tab
	 * without one, and is passed to {@link #connectionFailed(Throwable)}.
	 */
	public void restoreConnection(TabState state, Consumer<ConnectionInfo> onConnected) {
		databaseName = (String) state.get("databaseName");
		collectionName = (String) state.get("collectionName");
		widgets.forEach((name, widget) -> {
			Object value = state.get("widget." + name);
			if (widget instanceof Button button && value instanceof Boolean selected) {
				button.setSelection(selected);
			} else if (widget instanceof Combo combo && value instanceof String text) {
				combo.setText(text);
			} else if (widget instanceof Text field && value instanceof String text) {
				field.setText(text);
			}
		});
		// kept, so that a tab whose connection could not be opened tries again at the next start
		connectionId = (String) state.get("connectionId");
		String id = connectionId;
		if (id == null || Application.getInstance().getConnectionTreeView() == null) {
			return;
		}
		for (Object node : Application.getInstance().getConnectionTreeView().getRootNodes()) {
			if (node instanceof OpenConnectionNode open
					&& id.equals(open.getConnectionInfo().getConnectionId().toString())) {
				connected(open, onConnected);
				return;
			}
			if (node instanceof ConnectionNode stored && id.equals(stored.getProperty("connectionId"))) {
				Application.getInstance().getConnectionTreeView().open(stored).whenComplete((open, error) -> {
					if (open != null) {
						SwtHelper.runAsync(() -> connected(open, onConnected));
					} else {
						Logger.warn(error, "The tab's connection could not be opened");
						SwtHelper.runOnDisplay(this, () -> connectionFailed(error));
					}
				});
				return;
			}
		}
	}

	/**
	 * Called on the UI thread when the connection that {@link #restoreConnection} opens could not be opened.
	 */
	protected void connectionFailed(Throwable error) {
	}

	private void connected(OpenConnectionNode node, Consumer<ConnectionInfo> onConnected) {
		if (!isDisposed()) {
			connectionInfo = node.getConnectionInfo();
			onConnected.accept(connectionInfo);
			fireStateChanged();
		}
	}

	/**
	 * Keeps the state of the folder's connection tabs in the settings, for {@link #restoreTabs(CTabFolder)}.
	 */
	public static void saveTabs(CTabFolder folder) {
		ArrayList<TabState> states = new ArrayList<>();
		for (CTabItem item : folder.getItems()) {
			if (item.getControl() instanceof ConnectionTab tab) {
				try {
					TabState state = tab.getState();
					state.put("selected", item == folder.getSelection());
					states.add(state);
				} catch (RuntimeException e) {
					Logger.warn(e, "The state of tab " + item.getText() + " could not be saved");
				}
			}
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
			out.writeObject(states);
		} catch (IOException e) {
			Logger.error(e, "The open tabs could not be saved");
			return;
		}
		ShortcutChangeNotifier.getInstance().put(OPEN_TABS, Base64.getEncoder().encodeToString(bytes.toByteArray()));
		ShortcutChangeNotifier.getInstance().save();
	}

	/**
	 * Makes again the tabs that {@link #saveTabs(CTabFolder)} kept.
	 */
	@SuppressWarnings("unchecked")
	public static void restoreTabs(CTabFolder folder) {
		String saved = ShortcutChangeNotifier.getInstance().get(OPEN_TABS, null);
		if (saved == null) {
			return;
		}
		List<TabState> states;
		try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(saved)))) {
			states = (List<TabState>) in.readObject();
		} catch (IOException | ClassNotFoundException | IllegalArgumentException e) {
			Logger.warn(e, "The saved tabs could not be read");
			return;
		}
		for (TabState state : states) {
			try {
				ConnectionTab tab = restoreTab(folder, state);
				if (Boolean.TRUE.equals(state.get("selected"))) {
					tab.initialize();
				}
			} catch (ReflectiveOperationException | RuntimeException e) {
				Logger.warn(e, "A saved tab could not be restored");
			}
		}
	}

	/**
	 * Makes the tab of the state again in the folder, through its constructor (its TabState class, RestoreContext).
	 */
	public static ConnectionTab restoreTab(CTabFolder folder, TabState state) throws ReflectiveOperationException {
		Constructor<?> constructor = Class.forName((String) state.get("tabClass"))
				.getDeclaredConstructor(state.getClass(), RestoreContext.class);
		constructor.setAccessible(true);
		ConnectionTab tab = (ConnectionTab) constructor.newInstance(state, new RestoreContext().put("parent", folder));
		tab.setTitle((String) state.get("title"));
		return tab;
	}
}
