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
import t3.utils.connman.ConnectionOptions;
import t3.utils.connman.CredentialStore;
import t3.utils.connman.TreeElement;
import t3.utils.connman.ssl.SslOptions;
import t3.utils.nodes.TreeContext;
import t3.utils.security.secrets.SecretValue;
import t3.utils.swt.SwtHelper;

/**
 * The connections view: the saved and open connections as a tree, the favourites branch, and below them the
 * details of the selected node. Other parts put their node actions into the tree's context menu through
 * {@link #addMenuEntry(String, Predicate, Consumer)}.
 */
public class ConnectionTreeView extends Composite {

	private record MenuEntry(String text, Predicate<Object> appliesTo, Consumer<Object> action, boolean onDoubleClick) {
	}

	private static final List<MenuEntry> MENU_ENTRIES = new ArrayList<>();

	final Tree tree;
	private final TreeViewer viewer;
	private final StyledText details;
	private final FavoritesNode favorites = new FavoritesNode();
	private final List<Object> connections = new ArrayList<>();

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
		MENU_ENTRIES.add(new MenuEntry(text, appliesTo, action, onDoubleClick));
	}

	public ConnectionTreeView(Composite parent) {
		super(parent, SWT.NONE);
		setLayout(new GridLayout());
		ToolBar toolBar = new ToolBar(this, SWT.FLAT | SWT.RIGHT);
		ToolItem add = new ToolItem(toolBar, SWT.PUSH);
		add.setText("New Connection");
		add.addListener(SWT.Selection, e -> newConnection());
		ToolItem refresh = new ToolItem(toolBar, SWT.PUSH);
		refresh.setText("Refresh");
		refresh.addSelectionListener(new RefreshListener(this));

		SashForm sash = new SashForm(this, SWT.VERTICAL);
		sash.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		viewer = new TreeViewer(sash, SWT.BORDER | SWT.SINGLE);
		tree = viewer.getTree();
		viewer.setContentProvider(new ContentProvider());
		viewer.setLabelProvider(new DelegatingStyledCellLabelProvider(new TreeLabelProvider()));
		viewer.setInput(this);
		viewer.addDoubleClickListener(e -> {
			Object selected = getSelected();
			MENU_ENTRIES.stream().filter(entry -> entry.onDoubleClick() && entry.appliesTo().test(selected)).findFirst()
					.ifPresentOrElse(entry -> entry.action().accept(selected), () -> open(selected));
		});
		viewer.addSelectionChangedListener(e -> showDetails(false));
		viewer.addTreeListener(new org.eclipse.jface.viewers.ITreeViewerListener() {
			@Override
			public void treeExpanded(org.eclipse.jface.viewers.TreeExpansionEvent event) {
				if (event.getElement() instanceof DatabaseNode database && !database.hasCollections()) {
					CompletableFuture.runAsync(database::loadAll).thenRun(() -> SwtHelper.runAsync(() -> refreshNode(database)));
				}
			}

			@Override
			public void treeCollapsed(org.eclipse.jface.viewers.TreeExpansionEvent event) {
			}
		});
		Menu menu = new Menu(tree);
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
		refresh(false);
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

	/**
	 * The roots of the tree: the saved connections, each replaced by its open node once opened.
	 */
	public List<Object> getRootNodes() {
		return new ArrayList<>(connections);
	}

	/**
	 * The open connections of the tree.
	 */
	public List<ConnectionInfo> getConnections() {
		List<ConnectionInfo> open = new ArrayList<>();
		for (Object root : connections) {
			if (root instanceof OpenConnectionNode node) {
				open.add(node.getConnectionManager());
			}
		}
		return open;
	}

	/**
	 * Shows the managed connections of the Access Manager session, by project, while logged in; at logout they
	 * go, open ones closed.
	 */
	public void setLoggedIn(boolean loggedIn) {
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

	private static UUID rootId(Object root) {
		return UUID.fromString((String) (root instanceof OpenConnectionNode open ? open.getStoredNode() : (ConnectionNode) root)
				.getProperty("connectionId"));
	}

	/**
	 * Adds the saved connections not shown yet, rebuilds the favourites and redraws the tree.
	 */
	public void refresh(boolean reload) {
		List<UUID> shown = new ArrayList<>();
		for (Object root : connections) {
			shown.add(rootId(root));
		}
		for (TreeElement element : Application.getInstance().getConnectionManager().getConnectionStore().getConnections()) {
			if (!shown.contains(element.getUuid())) {
				connections.add(storedNode(element.getUuid(), element.getName(), null, null));
			}
		}
		List<OpenConnectionNode> open = new ArrayList<>();
		for (Object root : connections) {
			if (root instanceof OpenConnectionNode node) {
				if (reload) {
					node.loadDatabases();
				}
				open.add(node);
			}
		}
		favorites.rebuild(open);
		Object[] expanded = viewer.getExpandedElements();
		viewer.refresh();
		viewer.setExpandedElements(expanded);
	}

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
	 * Saves a new connection, its TLS settings as the connection's override, and shows it.
	 */
	public void addConnection(ConnectionOptions options, SslOptions ssl, SecretValue clientCertPassword) {
		if (ssl.isUseSsl()) {
			SslSettingsManager.INSTANCE.save(options.getId(), ssl);
			CredentialStore.INSTANCE.setSSLClientCertPassword(options.getId().toString(), clientCertPassword);
		}
		Application.getInstance().getConnectionManager().getConnectionStore().addConnections(List.of(options));
		refresh(false);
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
			ConnectionNode parent = ((ReplicaSetNode) server.getParentNode()).getConnectionNode();
			stored = storedNode(UUID.randomUUID(), parent + " (" + server.getName() + ")",
					UUID.fromString((String) parent.getProperty("connectionId")), server.getMember());
		} else {
			return CompletableFuture.completedFuture(null);
		}
		details.setText("Opening " + stored + "...");
		TreeContext context = new TreeContext();
		CompletableFuture<OpenConnectionNode> result = CompletableFuture.supplyAsync(() -> (OpenConnectionNode) stored.createNode(context));
		// The returned future completes once the tree shows the outcome.
		CompletableFuture<OpenConnectionNode> shown = new CompletableFuture<>();
		result.whenComplete((node, error) -> SwtHelper.runAsync(() -> {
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
		if (isDisposed()) {
			return;
		}
		if (error != null) {
			details.setText("Unable to open " + stored + ": " + rootMessage(error));
			return;
		}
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

	private static String rootMessage(Throwable error) {
		Throwable cause = error;
		while (cause.getCause() != null) {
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
		node.loadStats(text -> SwtHelper.runAsync(() -> {
			if (!details.isDisposed() && selected == getSelected()) {
				StyledString styled = (StyledString) text;
				details.setText(styled.getString());
				details.setStyleRanges(styled.getStyleRanges());
			}
		}), refresh);
	}

	private void fillMenu(Menu menu) {
		for (MenuItem item : menu.getItems()) {
			item.dispose();
		}
		Object selected = getSelected();
		if (selected instanceof ConnectionNode || selected instanceof ServerNode) {
			addItem(menu, "Open", () -> open(selected));
		}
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
				dialog.setRGB(color == null ? new RGB(0, 0, 0) : color.getRGB());
				RGB rgb = dialog.open();
				if (rgb != null) {
					database.setColor(new Color(rgb));
				}
			});
			addItem(menu, "Forget Database Settings", database::delete);
			addItem(menu, "Refresh", () -> database.forEachChild(folder -> SwtHelper.runAsync(() -> refreshNode(database))));
		}
		for (MenuEntry entry : MENU_ENTRIES) {
			if (selected != null && entry.appliesTo().test(selected)) {
				addItem(menu, entry.text(), () -> entry.action().accept(selected));
			}
		}
	}

	private void addItem(Menu menu, String text, Runnable action) {
		MenuItem item = new MenuItem(menu, SWT.PUSH);
		item.setText(text);
		item.addListener(SWT.Selection, e -> {
			action.run();
			refresh(false);
			showDetails(false);
		});
	}

	private void edit(String what, String value, Consumer<String> setter) {
		InputDialog dialog = new InputDialog(getShell(), "Set " + what, what + ":", value == null ? "" : value, null);
		if (dialog.open() == IDialogConstants.OK_ID) {
			setter.accept(dialog.getValue());
		}
	}

	private final class ContentProvider implements ITreeContentProvider {

		@Override
		public Object[] getElements(Object input) {
			List<Object> roots = new ArrayList<>(connections);
			if (favorites.hasChildren()) {
				roots.add(0, favorites);
			}
			return roots.toArray();
		}

		@Override
		public Object[] getChildren(Object element) {
			if (element instanceof OpenConnectionNode open) {
				List<Object> children = new ArrayList<>(open.getChildren());
				children.addAll(members(open.getStoredNode()));
				return children.toArray();
			}
			if (element instanceof ContainerNode container) {
				return container.getChildren().toArray();
			}
			if (element instanceof DatabaseNode db) {
				return new Object[] { db.getCollections(), db.getViews(), db.getFunctions(), db.getBuckets(), db.getUsers(),
						db.getRoles(), db.getHistories() };
			}
			if (element instanceof t3.utils.connectiontree.groups.GroupNode folder) {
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
			ConnectionOptions options = (ConnectionOptions) Application.getInstance().getConnectionManager().getConnectionStore()
					.get(UUID.fromString((String) node.getProperty("connectionId")));
			if (options != null && (options.getHosts().size() > 1 || options.getReplicaSetName() != null)) {
				return List.of(new ReplicaSetNode(node, options));
			}
			return List.of();
		}

		@Override
		public Object getParent(Object element) {
			return element instanceof BaseNode node ? node.getParentNode() : null;
		}

		@Override
		public boolean hasChildren(Object element) {
			return element instanceof BaseNode node ? node.hasChildren() : getChildren(element).length > 0;
		}
	}
}
