/*
 * Builds and drives the connections view. The tree's roots come from two lists kept in step by
 * refresh(): resources, the saved connections and folders read from the resource tree, and
 * connections, the root node of each connection, which is unopened or open. Opening runs in the
 * background. Its outcome is applied on the UI thread, and the unopened node is swapped for the
 * open one. Menu actions change the stores through the resource tree manager and then rebuild both
 * lists. Tree elements are compared by UUID, so expansion and selection survive the rebuild of
 * saved elements.
 */
package t3.utils.connectiontree;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;
import java.util.function.Predicate;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.IElementComparer;
import org.eclipse.jface.viewers.DelegatingStyledCellLabelProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.StyledString;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.ColorDialog;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.swt.widgets.Tree;

import t3.auth.AccessManagerSession;
import t3.auth.ConnectionGroup;
import t3.auth.SslSettingsManager;
import t3.dataman.gui.Application;
import t3.utils.connman.ConnectionInfo;
import t3.model.ResourceNode;
import t3.utils.connman.ConnectionOptions;
import t3.utils.connman.CredentialStore;
import t3.utils.connman.TreeElement;
import t3.utils.connman.ssl.SslOptions;
import t3.utils.connman.sync.ResourceTreeManager;
import t3.utils.nodes.TreeContext;
import t3.utils.security.secrets.SecretValue;
import t3.utils.swt.SwtHelper;

/**
 * The connections view: the saved and open connections as a tree, the favourites branch, and below them the
 * details of the selected node. Other parts put their node actions into the tree's context menu through
 * {@link #addMenuEntry(String, Predicate, Consumer)}.
 */
public class ConnectionTreeView extends Composite {

	/**
	 * One registered context-menu action: label, test on the selected node, action, and whether a
	 * double-click may run it.
	 */
	private record MenuEntry(String text, Predicate<Object> appliesTo, Consumer<Object> action, boolean onDoubleClick) {
	}

	/**
	 * Static, so entries are shared by every view. Registration order is menu order, and it
	 * decides which entry a double-click picks first.
	 */
	private static final List<MenuEntry> MENU_ENTRIES = new ArrayList<>();

	/**
	 * Package-private so other classes of this package, such as the focus helper, can reach the
	 * widget.
	 */
	final Tree tree;
	private final TreeViewer viewer;
	private final StyledText details;
	private final FavoritesNode favorites = new FavoritesNode();
	/**
	 * Holds ConnectionNode and OpenConnectionNode objects; rootId keys both by the stored
	 * connectionId property.
	 */
	private final List<Object> connections = new ArrayList<>();
	/**
	 * Snapshot taken by the last refresh(). element(), the content provider and the menus read it,
	 * so it can lag store changes made since then.
	 */
	private List<ResourceNode> resources = List.of();
	/** The opens of saved connections under way, by connection id: every other open of one waits for its open. */
	private final Map<Object, CompletableFuture<OpenConnectionNode>> opening = new HashMap<>();

	/**
	 * Adds an entry to the tree's context menu: shown when the selected node passes the test, and runs the action
	 * with that node.
	 */
	public static void addMenuEntry(String text, Predicate<Object> appliesTo, Consumer<Object> action) {
		addMenuEntry(text, appliesTo, action, false);
	}

	/**
	 * As {@link #addMenuEntry(String, Predicate, Consumer)}; with onDoubleClick, a double-click on such a node runs
	 * the action too.
	 */
	public static void addMenuEntry(String text, Predicate<Object> appliesTo, Consumer<Object> action, boolean onDoubleClick) {
		// Nothing is deduplicated: registering the same entry twice shows it twice.
		MENU_ENTRIES.add(new MenuEntry(text, appliesTo, action, onDoubleClick));
	}

	public ConnectionTreeView(Composite parent) {
		super(parent, SWT.NONE);
		setLayout(new GridLayout());
		ToolBar toolBar = new ToolBar(this, SWT.FLAT | SWT.RIGHT);
		ToolItem add = new ToolItem(toolBar, SWT.PUSH);
		add.setText("New Connection");
		add.addListener(SWT.Selection, e -> newConnection());
		ToolItem group = new ToolItem(toolBar, SWT.PUSH);
		group.setText("New Group");
		// A failed group creation shows an error, and the tree is refreshed either way.
		group.addListener(SWT.Selection, e -> edit("Group", "", name -> {
			try {
				t3.utils.connman.ConnectionManager.getInstance().getGroupStore().createGroup(name);
			} catch (RuntimeException ex) {
				MessageDialog.openError(getShell(), "New Group", "No team group server (setting groups.uri): " + ex.getMessage());
			}
			refresh(false);
		}));
		ToolItem refresh = new ToolItem(toolBar, SWT.PUSH);
		refresh.setText("Refresh");
		refresh.addSelectionListener(new RefreshListener(this));

		SashForm sash = new SashForm(this, SWT.VERTICAL);
		sash.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		viewer = new TreeViewer(sash, SWT.BORDER | SWT.SINGLE);
		tree = viewer.getTree();
		// Saved elements are rebuilt on every refresh, so identity would lose expansion and
		// selection. Comparing TreeElements by UUID makes a fresh copy match the old one.
		viewer.setComparer(new IElementComparer() {
			@Override
			public boolean equals(Object a, Object b) {
				return a instanceof TreeElement x && b instanceof TreeElement y ? x.getUuid().equals(y.getUuid()) : a.equals(b);
			}

			@Override
			public int hashCode(Object element) {
				return element instanceof TreeElement x ? x.getUuid().hashCode() : element.hashCode();
			}
		});
		viewer.setContentProvider(new ContentProvider());
		viewer.setLabelProvider(new DelegatingStyledCellLabelProvider(new TreeLabelProvider()));
		// The input is only a token: the content provider reads this view's fields, not the input.
		viewer.setInput(this);
		// The first entry registered with onDoubleClick whose test passes wins. Otherwise open()
		// runs, which does nothing for nodes other than ConnectionNode and ServerNode.
		viewer.addDoubleClickListener(e -> {
			Object selected = getSelected();
			MENU_ENTRIES.stream().filter(entry -> entry.onDoubleClick() && entry.appliesTo().test(selected)).findFirst()
					.ifPresentOrElse(entry -> entry.action().accept(selected), () -> open(selected));
		});
		viewer.addSelectionChangedListener(e -> showDetails(false));
		viewer.addTreeListener(new org.eclipse.jface.viewers.ITreeViewerListener() {
			@Override
			public void treeExpanded(org.eclipse.jface.viewers.TreeExpansionEvent event) {
				// A database loads its children on its first expansion, off the UI thread. The
				// refresh of that node is posted back to the UI thread.
				if (event.getElement() instanceof DatabaseNode database && !database.hasCollections()) {
					CompletableFuture.runAsync(database::loadAll).thenRun(() -> SwtHelper.runAsync(() -> refreshNode(database)));
				}
			}

			@Override
			public void treeCollapsed(org.eclipse.jface.viewers.TreeExpansionEvent event) {
			}
		});
		Menu menu = new Menu(tree);
		// The menu is rebuilt each time it shows, so its items match the selection at that moment.
		menu.addListener(SWT.Show, e -> fillMenu(menu));
		tree.setMenu(menu);

		Composite detailsArea = new Composite(sash, SWT.NONE);
		detailsArea.setLayout(new GridLayout());
		details = new StyledText(detailsArea, SWT.READ_ONLY | SWT.WRAP | SWT.V_SCROLL);
		details.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		org.eclipse.swt.widgets.Button refreshDetails = new org.eclipse.swt.widgets.Button(detailsArea, SWT.PUSH);
		refreshDetails.setText("Refresh");
		refreshDetails.setLayoutData(new GridData(SWT.END, SWT.BEGINNING, false, false));
		refreshDetails.addListener(SWT.Selection, e -> showDetails(true));
		sash.setWeights(70, 30);
		// Fills both lists and the tree before expanding, so the top two levels exist to expand.
		refresh(false);
		viewer.expandToLevel(2);
		focus();
	}

	/**
	 * Puts the focus on the tree, once pending events are handled.
	 */
	public void focus() {
		SwtHelper.runAsync(() -> SwtHelper.runOnDisplay(tree, new FocusNode(this)::execute));
	}

	public TreeViewer getViewer() {
		return viewer;
	}

	public StyledText getDetails() {
		return details;
	}

	public FavoritesNode getFavorites() {
		return favorites;
	}

	private static ResourceTreeManager resourceTree() {
		return t3.utils.connman.ConnectionManager.getInstance().getResourceTree();
	}

	/**
	 * The connection nodes of the tree: the saved connections, each replaced by its open node once opened.
	 */
	public List<Object> getRootNodes() {
		// A copy, so callers cannot change the view's roots.
		return new ArrayList<>(connections);
	}

	/**
	 * For an open node the id comes from its stored node. Any other object that is not a
	 * ConnectionNode fails the cast, so callers pass only these two types.
	 */
	private static UUID rootId(Object root) {
		return UUID.fromString((String) (root instanceof OpenConnectionNode open ? open.getStoredNode() : (ConnectionNode) root)
				.getProperty("connectionId"));
	}

	/**
	 * The open connections of the tree.
	 */
	public List<ConnectionInfo> getConnections() {
		List<ConnectionInfo> open = new ArrayList<>();
		for (Object root : connections) {
			if (root instanceof OpenConnectionNode node) {
				open.add(node.getConnectionInfo());
			}
		}
		return open;
	}

	/**
	 * Shows the managed connections of the Access Manager session, by project, while logged in; at logout they
	 * go, open ones closed.
	 */
	public void setLoggedIn(boolean loggedIn) {
		// Any root with a managed connection's id is removed first, so logging in twice does not
		// add it twice. Logging out closes the connection as well as removing it.
		for (ConnectionGroup group : AccessManagerSession.getInstance().getConnectionModel().getGroups()) {
			for (ConnectionOptions options : group.getConnections()) {
				connections.removeIf(root -> options.getId().equals(rootId(root)));
				if (loggedIn) {
					connections.add(storedNode(options.getId(), group.getName() + " / " + options.getName(), null, null));
				} else {
					Application.getInstance().getConnectionManager().closeConnection(options.getId());
				}
			}
		}
		refresh(false);
	}

	/**
	 * Reads the saved connections and folders of all stores again, adds the connections not shown yet, drops the
	 * unopened ones gone from the stores, gives the others the stores' names, rebuilds the favourites and redraws
	 * the tree.
	 */
	public void refresh(boolean reload) {
		resources = resourceTree().buildResourceList(true);
		Map<UUID, String> names = new HashMap<>();
		// Folders are left out, so names maps only connection UUIDs to their saved names.
		resources.stream().filter(r -> !r.isFolder()).forEach(r -> names.put(r.getUuid(), r.getName()));
		// A renamed one is made again below; the managed connections of the Access Manager are no store's.
		connections.removeIf(root -> root instanceof ConnectionNode node && (names.containsKey(rootId(node))
				? !java.util.Objects.equals(names.get(rootId(node)), node.toString())
				: AccessManagerSession.getInstance().findConnection(rootId(node)) == null));
		// UUIDs already shown, so each stored connection gets at most one root node.
		List<UUID> shown = connections.stream().map(ConnectionTreeView::rootId).toList();
		for (ResourceNode resource : resources) {
			if (!resource.isFolder() && !shown.contains(resource.getUuid())) {
				connections.add(storedNode(resource.getUuid(), resource.getName(), null, null));
			}
		}
		// Open nodes keep their node and state. Only the name on their options follows the store,
		// and databases are reloaded only when reload is true.
		List<OpenConnectionNode> open = new ArrayList<>();
		for (Object root : connections) {
			if (root instanceof OpenConnectionNode node) {
				if (names.containsKey(rootId(node))) {
					node.getConnectionInfo().getOptions().setName(names.get(rootId(node)));
				}
				if (reload) {
					node.loadDatabases();
				}
				open.add(node);
			}
		}
		// Favourites are rebuilt from the open connections only.
		favorites.rebuild(open);
		// Expanded elements are saved before viewer.refresh and restored after it; the UUID
		// comparer lets them match the rebuilt elements.
		Object[] expanded = viewer.getExpandedElements();
		viewer.refresh();
		viewer.setExpandedElements(expanded);
	}

	/**
	 * The property map an unopened node is made from. parentConnectionID is "" when there is no
	 * parent, and host and port are set only for a replica set member opened on its own.
	 */
	private static ConnectionNode storedNode(UUID id, String name, UUID parentId, t3.utils.connman.hosts.ServerAddress host) {
		Map<String, Object> properties = new HashMap<>();
		properties.put("version", 4);
		properties.put("connectionId", id.toString());
		properties.put("name", name);
		properties.put("parentConnectionID", parentId == null ? "" : parentId.toString());
		if (host != null) {
			properties.put("host", host.getHost());
			properties.put("port", host.getPort());
		}
		return new ConnectionNode(properties);
	}

	/**
	 * Saves a new connection, its TLS settings as the connection's override, and shows it. Without a parent it goes
	 * into the selected folder, or the folder of the selected connection, or the local root.
	 */
	public void addConnection(ConnectionOptions options, SslOptions ssl, SecretValue clientCertPassword) {
		// TLS settings and the client certificate password are stored only when TLS is on.
		saveTls(options, ssl, clientCertPassword);
		if (options.getParentUuid() == null) {
			TreeElement selected = element(getSelected());
			// Example: with a folder selected, the folder's UUID is used. With a connection
			// selected, its parent's UUID is used. With nothing saved selected, including a node
			// that element() cannot map, the local root is used.
			options.setParentUuid(selected == null ? ResourceTreeManager.getLocalUuid() : selected.isFolder() ? selected.getUuid() : selected.getParentUuid());
		}
		add(options);
	}

	private static void saveTls(ConnectionOptions options, SslOptions ssl, SecretValue clientCertPassword) {
		if (ssl.isUseSsl()) {
			SslSettingsManager.INSTANCE.save(options.getId(), ssl);
			CredentialStore.INSTANCE.setSSLClientCertPassword(options.getId().toString(), clientCertPassword);
		}
	}

	/**
	 * Adds to the local root or a group; what neither takes lies below a store's root, which gets it written.
	 */
	private void add(TreeElement element) {
		// Relinking places the element under the root or group that takes it. If the manager still
		// cannot find it, updateResources writes it to the store below whose root it lies.
		resourceTree().relinkResources(List.of(element));
		if (resourceTree().findResourceByUuid(element.getUuid()) == null) {
			resourceTree().updateResources(List.of(element));
		}
		refresh(false);
		// A connection is revealed as its root node, open or not. A folder is revealed as the
		// element itself.
		connections.stream().filter(node -> element.getUuid().equals(rootId(node))).findFirst().ifPresentOrElse(viewer::reveal, () -> viewer.reveal(element));
	}

	/**
	 * Writes changed elements back to the stores that now hold them, and shows them again.
	 */
	private void writeBack(List<TreeElement> changed) {
		resourceTree().updateResources(changed);
		refresh(false);
	}

	/**
	 * The saved connection or folder that a node of the tree stands for, or null.
	 */
	private TreeElement element(Object node) {
		if (node instanceof TreeElement element) {
			return element;
		}
		if (node instanceof ConnectionNode || node instanceof OpenConnectionNode) {
			UUID id = rootId(node);
			// Looked up in the resources snapshot. A member opened on its own has a random id that
			// no store holds, so this gives null and its menu has no resource actions.
			return resources.stream().filter(r -> r.getUuid().equals(id)).map(r -> (TreeElement) r.getContent()).findFirst().orElse(null);
		}
		return null;
	}

	/**
	 * exclude keeps an element from clashing with its own current name during a rename.
	 */
	private String uniqueName(TreeElement element, UUID exclude) {
		return resourceTree().buildUniqueName(element, true, exclude, resources, List.of());
	}

	/**
	 * The actions on a saved connection or folder: new folder inside a folder; rename, edit, duplicate, move and
	 * delete below the roots.
	 */
	private void fillResourceMenu(Menu menu, Object selected) {
		TreeElement element = element(selected);
		if (element == null) {
			return;
		}
		if (element.isFolder()) {
			addItem(menu, "New Folder...", () -> edit("Folder", "", name -> {
				ConnectionOptions folder = new ConnectionOptions();
				folder.setFolder(true);
				folder.setName(name);
				folder.setParentUuid(element.getUuid());
				folder.setName(uniqueName(folder, null));
				add(folder);
			}));
		}
		// A root element, with no parent, gets at most New Folder.
		if (element.getParentUuid() == null) {
			return;
		}
		addItem(menu, "Rename...", () -> edit("Name", element.getName(), name -> {
			// The typed name is set before asking for a unique one, since buildUniqueName works
			// from the element's current name.
			element.setName(name);
			element.setName(uniqueName(element, element.getUuid()));
			// In place, so saved again whole: a group leaves its read-only entries alone otherwise.
			element.prepareForSave();
			writeBack(List.of(element));
		}));
		if (element instanceof ConnectionOptions options && !element.isFolder()) {
			addItem(menu, "Edit...", () -> {
				NewConnectionDialog dialog = new NewConnectionDialog(getShell(), options);
				if (dialog.open() == IDialogConstants.OK_ID) {
					ConnectionOptions edited = dialog.getOptions();
					edited.prepareForSave();
					saveTls(edited, dialog.getSslOptions(), dialog.getClientCertPassword());
					writeBack(List.of(edited));
				}
			});
			addItem(menu, "Duplicate", () -> {
				// The copy gets a fresh id, and any TLS override is copied to that id before the
				// name is made unique.
				ConnectionOptions copy = new ConnectionOptions(options);
				copy.setId(UUID.randomUUID());
				SslSettingsManager.INSTANCE.copy(options.getId(), copy.getId());
				copy.prepareForSave();
				copy.setName(uniqueName(copy, null));
				add(copy);
			});
		}
		// The element with all its descendants. Folders among them are left out of the Move To
		// targets below, so a folder cannot move into itself or its own subtree. Delete acts on
		// this whole list.
		List<TreeElement> moved = new ArrayList<>(resourceTree().findChildren(element, true));
		moved.add(element);
		MenuItem move = new MenuItem(menu, SWT.CASCADE);
		move.setText("Move To");
		Menu folders = new Menu(move);
		move.setMenu(folders);
		for (ResourceNode folder : resources) {
			if (folder.isFolder() && moved.stream().noneMatch(e -> e.getUuid().equals(folder.getUuid()))) {
				addItem(folders, folder.getName(), () -> {
					// Only the element's parent changes, but every element of moved is written
					// back.
					element.setParentUuid(folder.getUuid());
					writeBack(moved);
				});
			}
		}
		addItem(menu, "Delete", () -> {
			if (MessageDialog.openConfirm(getShell(), "Delete", "Delete " + element.getName() + "?")) {
				// Each deleted element's connection is closed, if open, and its root node dropped.
				// The refresh run by addItem then removes them from the tree.
				resourceTree().unlinkResources(moved);
				for (TreeElement e : moved) {
					Application.getInstance().getConnectionManager().closeConnection(e.getUuid());
					connections.removeIf(node -> e.getUuid().equals(rootId(node)));
				}
			}
		});
	}

	public void newConnection() {
		NewConnectionDialog dialog = new NewConnectionDialog(getShell());
		if (dialog.open() == IDialogConstants.OK_ID) {
			addConnection(dialog.getOptions(), dialog.getSslOptions(), dialog.getClientCertPassword());
		}
	}

	/**
	 * Opens a saved connection, or a replica set member on its own, in the background. On failure the details pane
	 * shows the error and the connection stays closed.
	 */
	public CompletableFuture<OpenConnectionNode> open(Object element) {
		ConnectionNode stored;
		if (element instanceof ConnectionNode node) {
			stored = node;
		} else if (element instanceof ServerNode server) {
			// A member is opened as a new saved-style node named "parent (member)" with a fresh
			// random id each time, so two opens of one member are not merged by opening.
			ConnectionNode parent = ((ReplicaSetNode) server.getParentNode()).getConnectionNode();
			stored = storedNode(UUID.randomUUID(), parent + " (" + server.getName() + ")",
					UUID.fromString((String) parent.getProperty("connectionId")), server.getMember());
		} else {
			return CompletableFuture.completedFuture(null);
		}
		Object id = stored.getProperty("connectionId");
		// A second open of a connection already opening gets the same future, and no second
		// connect starts.
		if (opening.containsKey(id)) {
			return opening.get(id);
		}
		details.setText("Opening " + stored + "...");
		TreeContext context = new TreeContext();
		// createNode connects off the UI thread; its result is cast to OpenConnectionNode.
		CompletableFuture<OpenConnectionNode> result = CompletableFuture.supplyAsync(() -> (OpenConnectionNode) stored.createNode(context));
		// The returned future completes once the tree shows the outcome.
		CompletableFuture<OpenConnectionNode> shown = new CompletableFuture<>();
		opening.put(id, shown);
		// The completion is handed to the UI thread. The id leaves opening before show, so a later
		// open can start again. finally completes shown even if show throws.
		result.whenComplete((node, error) -> SwtHelper.runAsync(() -> {
			opening.remove(id);
			try {
				show(stored, node, error);
			} finally {
				if (error != null) {
					shown.completeExceptionally(error);
				} else {
					shown.complete(node);
				}
			}
		}));
		return shown;
	}

	private void show(ConnectionNode stored, OpenConnectionNode node, Throwable error) {
		// The view may be disposed before a background open completes; the outcome is then
		// dropped.
		if (isDisposed()) {
			return;
		}
		if (error != null) {
			details.setText("Unable to open " + stored + ": " + rootMessage(error));
			return;
		}
		// Replacing at the same index keeps the connection's place. A member node, which was never
		// in the list, is appended.
		int index = connections.indexOf(stored);
		if (index >= 0) {
			connections.set(index, node);
		} else {
			connections.add(node);
		}
		refresh(false);
		viewer.setSelection(new org.eclipse.jface.viewers.StructuredSelection(node));
		viewer.setExpandedState(node, true);
		focus();
	}

	/**
	 * Example: a CompletionException wrapping X wrapping Y gives Y's message. The walk stops at
	 * the first SshException on the chain.
	 */
	private static String rootMessage(Throwable error) {
		Throwable cause = error;
		// a tunnel's failure shows its own message, as the shell's does
		while (cause.getCause() != null && !(cause instanceof t3.utils.ssh.SshException)) {
			cause = cause.getCause();
		}
		return cause.getMessage();
	}

	private Object getSelected() {
		return ((IStructuredSelection) viewer.getSelection()).getFirstElement();
	}

	private void refreshNode(Object node) {
		if (!tree.isDisposed()) {
			viewer.refresh(node);
		}
	}

	/**
	 * Shows the selected node's details; with refresh, fetched again from the server.
	 */
	private void showDetails(boolean refresh) {
		Object selected = getSelected();
		if (!(selected instanceof BaseNode node)) {
			details.setText("");
			return;
		}
		// loadStats may call back on any thread. The identity check drops the result if the
		// selection changed while it was loading.
		node.loadStats(text -> SwtHelper.runAsync(() -> {
			if (!details.isDisposed() && selected == getSelected()) {
				StyledString styled = (StyledString) text;
				details.setText(styled.getString());
				details.setStyleRanges(styled.getStyleRanges());
			}
		}), refresh);
	}

	private void fillMenu(Menu menu) {
		// Items from the last showing are disposed before new ones are added.
		for (MenuItem item : menu.getItems()) {
			item.dispose();
		}
		Object selected = getSelected();
		if (selected instanceof ConnectionNode || selected instanceof ServerNode) {
			addItem(menu, "Open", () -> open(selected));
		}
		// Resource actions follow Open, and registered entries come last.
		fillResourceMenu(menu, selected);
		if (selected instanceof ConnectionNode node) {
			UUID id = UUID.fromString((String) node.getProperty("connectionId"));
			if (SslSettingsManager.INSTANCE.hasOverride(id)) {
				addItem(menu, "Clear TLS Override", () -> SslSettingsManager.INSTANCE.clear(id));
			}
		}
		if (selected instanceof OpenConnectionNode node) {
			addItem(menu, "Refresh", () -> {
				node.loadDatabases();
				refresh(false);
			});
		}
		if (selected instanceof DatabaseNode database) {
			addItem(menu, "Set Comment...", () -> edit("Comment", database.getComment(), database::setComment));
			addItem(menu, "Set Label...", () -> edit("Label", database.getLabel(), database::setLabel));
			boolean favorite = Boolean.TRUE.equals(database.getFavorite());
			addItem(menu, favorite ? "Remove from Favorites" : "Add to Favorites", () -> database.setFavorite(!favorite));
			addItem(menu, "Set Color...", () -> {
				ColorDialog dialog = new ColorDialog(getShell());
				Color color = database.getColor();
				// With no colour set, the dialog starts at black.
				dialog.setRGB(color == null ? new RGB(0, 0, 0) : color.getRGB());
				RGB rgb = dialog.open();
				if (rgb != null) {
					database.setColor(new Color(rgb));
				}
			});
			addItem(menu, "Forget Database Settings", database::removeSettings);
			addItem(menu, "Refresh", () -> database.refresh(folder -> SwtHelper.runAsync(() -> refreshNode(database))));
		}
		for (MenuEntry entry : MENU_ENTRIES) {
			if (selected != null && entry.appliesTo().test(selected)) {
				addItem(menu, entry.text(), () -> entry.action().accept(selected));
			}
		}
	}

	/**
	 * Every menu action is followed by a tree refresh and a details reload. An action that
	 * finishes later, such as open, applies its own outcome when done.
	 */
	private void addItem(Menu menu, String text, Runnable action) {
		MenuItem item = new MenuItem(menu, SWT.PUSH);
		item.setText(text);
		item.addListener(SWT.Selection, e -> {
			action.run();
			refresh(false);
			showDetails(false);
		});
	}

	/**
	 * Only Name, Group and Folder reject a blank value. The other prompts accept any text, empty
	 * included. A null current value is shown as empty.
	 */
	private void edit(String what, String value, Consumer<String> setter) {
		InputDialog dialog = new InputDialog(getShell(), "Set " + what, what + ":", value == null ? "" : value,
				List.of("Name", "Group", "Folder").contains(what) ? text -> (text.isBlank() ? "Enter a name." : null) : null);
		if (dialog.open() == IDialogConstants.OK_ID) {
			setter.accept(dialog.getValue());
		}
	}

	private final class ContentProvider implements ITreeContentProvider {

		@Override
		public Object[] getElements(Object input) {
			// Roots are the top-level saved elements, plus connections no store holds (managed
			// ones and members opened on their own), with favourites first when they have
			// children.
			List<Object> roots = new ArrayList<>(children(null));
			connections.stream().filter(node -> resources.stream().noneMatch(r -> r.getUuid().equals(rootId(node)))).forEach(roots::add);
			if (favorites.hasChildren()) {
				roots.add(0, favorites);
			}
			return roots.toArray();
		}

		/**
		 * The folders and connection nodes below a folder, or the roots for null.
		 */
		private List<Object> children(UUID parent) {
			List<Object> children = new ArrayList<>();
			for (ResourceNode resource : resources) {
				// Objects.equals lets parent null match resources with no parent, which are the
				// roots.
				if (java.util.Objects.equals(resource.getParentUuid(), parent)) {
					if (resource.isFolder()) {
						children.add(resource.getContent());
					} else {
						// A saved connection is shown as its root node, open or not. If no root
						// node exists yet, nothing is shown for it.
						connections.stream().filter(node -> resource.getUuid().equals(rootId(node))).findFirst().ifPresent(children::add);
					}
				}
			}
			return children;
		}

		@Override
		public Object[] getChildren(Object element) {
			if (element instanceof TreeElement folder) {
				return children(folder.getUuid()).toArray();
			}
			if (element instanceof OpenConnectionNode open) {
				// An open connection shows its own children and, for a multi-host or replica set
				// connection, a members node.
				List<Object> children = new ArrayList<>(open.getChildren());
				children.addAll(members(open.getStoredNode()));
				return children.toArray();
			}
			if (element instanceof ContainerNode container) {
				return container.getChildren().toArray();
			}
			if (element instanceof DatabaseNode db) {
				// Seven fixed folders per database, in this order.
				return new Object[] { db.getCollections(), db.getViews(), db.getSystemCollections(), db.getBuckets(), db.getUsers(),
						db.getRoles(), db.getHistories() };
			}
			if (element instanceof t3.utils.connectiontree.groups.GroupNode folder) {
				// A group loads its items when the viewer asks for them.
				folder.load();
				return folder.getItems().toArray();
			}
			if (element instanceof ConnectionNode node) {
				return members(node).toArray();
			}
			return new Object[0];
		}

		/**
		 * The members node of a saved connection with several hosts or a replica set name.
		 */
		private List<ReplicaSetNode> members(ConnectionNode node) {
			// A members node is offered when the saved options list more than one host or name a
			// replica set. A new ReplicaSetNode is made on every call.
			if (element(node) instanceof ConnectionOptions options && (options.getHosts().size() > 1 || options.getReplicaSetName() != null)) {
				return List.of(new ReplicaSetNode(node, options));
			}
			return List.of();
		}

		@Override
		public Object getParent(Object element) {
			// Saved elements take their parent from the resources snapshot. Nodes inside a
			// connection ask their own parent.
			TreeElement saved = element instanceof ConnectionNode || element instanceof OpenConnectionNode || element instanceof TreeElement ? element(element) : null;
			if (saved != null) {
				return resources.stream().filter(r -> r.getUuid().equals(saved.getParentUuid())).map(ResourceNode::getContent).findFirst().orElse(null);
			}
			return element instanceof BaseNode node ? node.getParentNode() : null;
		}

		@Override
		public boolean hasChildren(Object element) {
			// A BaseNode answers for itself. Saved folders and other elements compute their
			// children to decide.
			return element instanceof BaseNode node ? node.hasChildren() : getChildren(element).length > 0;
		}
	}
}
