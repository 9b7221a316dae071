/*
 * Builds the AI Helper column: a chip row of attached tabs, an Attach Tab button and a session
 * list, driven by an AttachedTabSelection that holds the attachments and the selected tab.
 * Listeners on the tab folder pass each redraw or selection change through syncTabs into
 * TabRegistry and the selection. A paint listener on the connections view drops attachments whose
 * connection was removed. Attachments are saved as JSON in the settings when the shell closes and
 * are read back by restore, once the window has restored its tabs.
 */
package t3.dataman.gui.chatGPT.attachments;

import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import org.bson.Document;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Widget;

import t3.dataman.gui.Application;
import t3.mcp.tabs.OpenTab;
import t3.mcp.tabs.TabRegistry;
import t3.utils.connectiontree.ConnectionTreeView;
import t3.utils.connman.ConnectionManager;
import t3.utils.settings.ShortcutChangeNotifier;

/**
 * The AI Helper panel beside the main window's tabs: the tabs attached as context (as chips; the selection follows
 * the active tab) and the chat session list. It holds no chat service.
 */
public class AiHelperPanel extends HostControl {

	/**
	 * Settings key of the saved attachments: a JSON document holding a "tabs" array.
	 */
	static final String ATTACHMENTS = "aihelper.attachments";

	private final CTabFolder folder;
	final AttachedTabSelection selection;
	final Composite chips;
	final Button attach;
	final Button newSession;
	final org.eclipse.swt.widgets.List sessionList;
	private final SessionRegistry sessions = new SessionRegistry();
	/**
	 * The sessions in the order the list shows them, so a list index maps back to its entry.
	 */
	private List<SessionRegistry.Entry> shownSessions = List.of();
	/**
	 * Tab ids seen at the last sync; an id missing at the next sync means that tab was closed.
	 */
	private Set<UUID> openTabIds = Set.of();
	/**
	 * Connection ids once found in the connection manager; only these are dropped when they
	 * disappear, so an attachment whose connection was never found is kept.
	 */
	private final Set<String> knownConnections = new HashSet<>();

	public AiHelperPanel(Composite parent, CTabFolder folder) {
		super(parent, SWT.NONE);
		this.folder = folder;
		GridLayoutFactory.fillDefaults().margins(5, 5).applyTo(this);
		new Label(this, SWT.NONE).setText("Context");
		chips = new Composite(this, SWT.NONE);
		chips.setLayout(new RowLayout());
		GridDataFactory.fillDefaults().grab(true, false).applyTo(chips);
		TabChipRow chipRow = new TabChipRow(chips, null, 0);
		attach = new Button(this, SWT.PUSH);
		attach.setText("Attach Tab");
		// Each change of the selection re-renders the chips and sets whether Attach Tab is
		// enabled.
		selection = new AttachedTabSelection(this, tab -> showAttachments(chipRow));
		attach.addSelectionListener(new RunnableSelectionAdapter(
				new ActionHost(() -> selection.getSelectedTab().ifPresent(selection::addAttachedTab))));
		// A TabChip sends SWT.Selection to this row, with itself as the item, when its remove mark
		// is clicked.
		chips.addListener(SWT.Selection, e -> removeChip(e.item));

		new Label(this, SWT.NONE).setText("Sessions");
		newSession = new Button(this, SWT.PUSH);
		newSession.setText("New Session");
		newSession.addSelectionListener(new RunnableSelectionAdapter(new ActionHost(() -> {
			sessions.start();
			showSessions();
		})));
		sessionList = new org.eclipse.swt.widgets.List(this, SWT.BORDER | SWT.SINGLE | SWT.V_SCROLL);
		GridDataFactory.fillDefaults().grab(true, true).applyTo(sessionList);
		// DefaultSelection, a double-click or Enter, marks the session as used, and the list is
		// then re-sorted by recency.
		sessionList.addListener(SWT.DefaultSelection, e -> {
			int index = sessionList.getSelectionIndex();
			if (index >= 0) {
				sessions.touch(shownSessions.get(index));
				showSessions();
			}
		});

		folder.addListener(SWT.Selection, e -> syncTabs());
		folder.addListener(SWT.Paint, e -> syncTabs());
		getShell().addListener(SWT.Close, e -> save());
		// the connections view exists once the window has started
		getDisplay().asyncExec(() -> {
			ConnectionTreeView view = Application.getInstance().getConnectionTreeView();
			if (view != null && !isDisposed()) {
				view.getViewer().getTree().addListener(SWT.Paint, e -> dropRemovedConnections());
			}
		});
	}

	/**
	 * Takes the attachments saved at the last close and binds them to the tabs restored since.
	 */
	public void restore() {
		String saved = ShortcutChangeNotifier.getInstance().get(ATTACHMENTS, null);
		if (saved == null) {
			return;
		}
		// Each saved tab becomes an OpenTab; the saved position is passed for both position
		// arguments.
		selection.replaceTabs(Document.parse(saved).getList("tabs", Document.class).stream()
				.map(tab -> TabModel.fromOpenTab(new OpenTab(UUID.fromString(tab.getString("id")),
						tab.getString("title"), tab.getInteger("position"), tab.getInteger("position"),
						tab.getString("connectionId"), OpenTab.Type.valueOf(tab.getString("group")),
						tab.getString("folder"), tab.getString("path"))))
				.toList());
		// The registry is refreshed from the folder first, so the attachments are matched against
		// the tabs just restored; refreshTabs gets a condition that holds only while the panel is
		// not disposed.
		TabRegistry.getInstance().update(folder);
		selection.refreshTabs(() -> !isDisposed());
	}

	private void save() {
		List<Document> tabs = selection.copyAttachedTabs().stream()
				.map(tab -> new Document("id", tab.getId().toString()).append("title", tab.displayName())
						.append("position", tab.getPosition()).append("connectionId", tab.connectionId())
						.append("group", tab.getGroup().name()).append("folder", tab.getFolder())
						.append("path", tab.getPath()))
				.toList();
		ShortcutChangeNotifier.getInstance().put(ATTACHMENTS, new Document("tabs", tabs).toJson());
		ShortcutChangeNotifier.getInstance().save();
	}

	/** Passes the folder's changes on: closed tabs, renamed ones and the active one. */
	private void syncTabs() {
		// Either widget may already be disposed while folder events still arrive.
		if (folder.isDisposed() || isDisposed()) {
			return;
		}
		TabRegistry.getInstance().update(folder);
		List<OpenTab> tabs = TabRegistry.getInstance().getTabs();
		Set<UUID> ids = new HashSet<>();
		tabs.forEach(tab -> ids.add(tab.getTabId()));
		// Ids present at the last sync but missing now belong to closed tabs, which lose their
		// attachments.
		openTabIds.stream().filter(id -> !ids.contains(id)).forEach(selection::removeTabByUuid);
		openTabIds = ids;
		tabs.forEach(selection::updateTab);
		int active = folder.getSelectionIndex();
		// The active tab is the one whose position equals the folder's selection index; with no
		// match, null is passed.
		selection.setSelection(tabs.stream().filter(tab -> tab.getPosition() == active).findFirst().orElse(null));
	}

	/** Drops the attachments of connections that were in the connections view and are gone from it. */
	private void dropRemovedConnections() {
		selection.getDisplayTabs().stream().map(TabModel::connectionId).filter(Objects::nonNull).distinct()
				.forEach(id -> {
					UUID uuid = UUID.fromString(id);
					if (ConnectionManager.getInstance().getConnection(uuid) != null) {
						knownConnections.add(id);
					} else if (knownConnections.remove(id)) {
						selection.removeConnection(uuid);
					}
				});
	}

	private void removeChip(Widget chip) {
		// A chip's index among the row's children is taken as its index in getDisplayTabs, so the
		// chip row must hold one child per display tab, in that order.
		int index = List.of(chips.getChildren()).indexOf(chip);
		if (index < 0) {
			return;
		}
		selection.removeAttachedTab(selection.getDisplayTabs().get(index));
	}

	private void showAttachments(TabChipRow chipRow) {
		chipRow.renderTabs(selection.getDisplayTabs());
		// Attach Tab is disabled while the selection reports it is at its tab limit.
		attach.setEnabled(!selection.isAtTabLimit());
	}

	private void showSessions() {
		shownSessions = SessionLists.sortByRecency(sessions.getEntries());
		// Each row shows the entry's toString, which is its title.
		sessionList.setItems(shownSessions.stream().map(Object::toString).toArray(String[]::new));
	}
}
