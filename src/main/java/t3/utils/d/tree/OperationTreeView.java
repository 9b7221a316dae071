/*
 * Shows background operations as a tree and keeps it in step with the add, update and remove
 * events it receives as an OperationListener. Each operation and each of its sub-operations maps
 * to an OperationItem in itemsByKey. Top-level items sit in rootItems, the list the viewer draws
 * from, so every change ends in a viewer refresh or update. runningKeys tracks unfinished
 * operations and drives the idle listeners, while an empty tree makes the callback notify every
 * listener with onAllFinished. The context menu, the copy actions, the status log and reveal all
 * act on the first selected row.
 */
package t3.utils.d.tree;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.StyledString;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.pmw.tinylog.Logger;

import t3.dataman.gui.MainWindow;
import t3.dataman.gui.StyledStrings;
import t3.utils.ClipboardUtil;
import t3.utils.OsUtils;
import t3.utils.shortcut.AcceleratorSupport;
import t3.utils.shortcut.KeyBindingIds;
import t3.utils.shortcut.ShortcutListeners;
import t3.utils.shortcut.ShortcutTable;
import t3.utils.swt.FileRevealer;
import t3.utils.swt.SwtHelper;
import t3.utils.swt.WidgetFactory;
import t3.utils.operations.Operation;
import t3.utils.operations.OperationCallback;
import t3.utils.operations.OperationItem;
import t3.utils.operations.OperationListener;
import t3.utils.operations.OperationStatus;
import utils.docsview.LogLevel;
import t3.utils.gui.AcceleratorWidget;
import t3.utils.gui.dialogs.StatusDialog;
import t3.utils.gui.dialogs.StatusSeverity;
import t3.utils.gui.icons.IconCache;
import t3.utils.gui.icons.Icon;
import t3.utils.gui.theming.Theme;

/**
 * Tree of background operations. Add, remove and update each run their changes through
 * SwtHelper.runOnDisplay, so the maps and the root list are changed on the UI thread, and not
 * at all once the tree is disposed.
 */
public class OperationTreeView extends Composite implements OperationListener {
	
	/**
	 * Keyed by Operation objects, both operations and their sub-operations, so lookups rely on
	 * Operation's equals and hashCode; the parent lookup in addOperation and every update go
	 * through it.
	 */
	private final Map<Object, OperationItem> itemsByKey = new HashMap<>();
	/**
	 * The viewer's input list; addOperation uses addFirst, so the newest top-level operation comes
	 * first.
	 */
	private final LinkedList<OperationItem> rootItems = new LinkedList<>();
	/**
	 * Used to cancel or remove operations and to reach every OperationListener when the tree
	 * empties.
	 */
	final OperationCallback callback;

	private final Tree tree;
	private final OperationTreeViewer treeViewer;
	/**
	 * Key strings of operations that have been added and have not yet been seen as DONE or ERROR,
	 * or removed; two operations with equal key strings share one entry, so the first of them to
	 * end clears it.
	 */
	private final Set<String> runningKeys = Collections.newSetFromMap(new ConcurrentHashMap<>());

	/**
	 * Run in order each time runningKeys is found empty after a finish or a removal; there is no
	 * way to unregister one.
	 */
	private final List<Runnable> idleListeners = new ArrayList<>();
	
	/**
	 * The remove-item shortcut on the tree calls removeSelected, and the popup menu starts empty
	 * and is filled on each show; the viewer is created last, over rootItems.
	 */
	public OperationTreeView(Composite parent, OperationCallback callback) {
		super(parent, SWT.NONE);
		this.callback = callback;
		// One-pixel margins on every side keep the tree off the composite's edge, where the border
		// is painted.
		setLayout(GridLayoutFactory.fillDefaults().numColumns(1).equalWidth(false).spacing(0, 0).extendedMargins(1, 1, 1, 1).create());
		tree = (Tree)WidgetFactory.TREE.create(this);
		tree.setLayoutData(GridDataFactory.fillDefaults().align(SWT.FILL, SWT.FILL).grab(true, true).create());
		ShortcutTable treeBindings = new ShortcutTable();
		treeBindings.bindDefinition(KeyBindingIds.GENERAL_REMOVE_ITEM).bindRunnable(this::removeSelected);
		ShortcutListeners.install(tree, treeBindings);
		tree.addMouseListener(new TreeMouseListener(this));

		// The border colour comes from the theme key "smooth-border", with the system gray as
		// fallback.
		addPaintListener(paintEvent -> SwtHelper.drawBorder(paintEvent.gc,
				this,
				Theme.getColor("smooth-border",
				Display.getDefault().getSystemColor(SWT.COLOR_GRAY)),
				false, false, false, false));

		// Owned by the shell but attached to the tree; fillMenu disposes and recreates its items
		// on every show.
		var menu = new Menu(getShell(), SWT.POP_UP);
		tree.setMenu(menu);

		menu.addMenuListener(new MenuShownListener(this, menu));

		treeViewer = new OperationTreeViewer(tree);

		treeViewer.setInput(rootItems);
	}
	
	public void clearSelection() {
		tree.deselectAll();
	}
	
	/**
	 * Only the first selected row counts; an empty selection or a row whose data is not an
	 * OperationItem gives null.
	 */
	private OperationItem selectedNode() {
		var items = tree.getSelection();
		if (null != items && 0 != items.length) {
			var firstObject = items[0].getData();
			if (firstObject instanceof OperationItem) {
				return (OperationItem) firstObject;
			} else {
				return null;
			}

		} else {
			return null;
		}
	}

	public Operation selectedOperation() {
		var selected = selectedNode();
		return null == selected ? null : selected.getOperation();
	}
	
	public Operation selectedRoot() {
		return rootOf(selectedOperation());
	}
	
	/**
	 * Follows getParent until it reaches an operation with no parent: for C under B under A it
	 * returns A, and a parentless operation returns itself.
	 */
	private Operation rootOf(Operation item) {
		if (null == item) {
			return null;
		}
		var parent = item;
		while (parent != null) {
			if (null == parent.getParent()) {
				break;
			} else {
				parent = parent.getParent();
			}
		}
		return parent;
	}

	/**
	 * Running or pending operations are cancelled through the callback rather than removed; a
	 * finished one is removed only when isRemovable, otherwise nothing happens.
	 */
	private void removeSelected() {
		var selected = selectedOperation();
		if (null == selected) {
			return;
		}

		if ((selected.getStatus() == OperationStatus.RUNNING || selected.getStatus() == OperationStatus.PENDING)) {
			callback.cancel(selected);

		} else if (selected.isRemovable()) {
			callback.remove(selected);
		}
	}

	public static OperationItem nodeOf(TreeItem item) {
		var data = item.getData();
		return data instanceof OperationItem ? (OperationItem) data : null;
	}

	private Operation operationOf(TreeItem item) {
		var node = nodeOf(item);
		return null != node ? node.getOperation() : null;
	}

	/**
	 * Scans only top-level rows and takes those whose operation has finished and equals the
	 * argument; matches are collected first and then removed together with their children by
	 * removeItem.
	 */
	public void removeMatching(Operation operation) {
		var toRemove = new ArrayList<Operation>();
		for (var candidate : tree.getItems()) {
			var item = operationOf(candidate);
			if (item == null) {
				continue;
			}

			if (item.isFinished() && item.equals(operation)) {
				toRemove.add(item);
			}
		}

		for (var item : toRemove) {
			removeItem(item);
		}

		treeViewer.refresh();
		// removeItem has already told the listeners when its removal emptied the tree.
		if (toRemove.isEmpty() && isTreeEmpty()) {
			callback.forEachListener(OperationListener::onAllFinished);
		}
	}
	
	/**
	 * Removes every finished top-level operation along with its children, leaving running and
	 * pending ones; refresh and the onAllFinished notice come from removeItem.
	 */
	public void clear() {
		var toRemove = new ArrayList<Operation>();
		for (var candidate : tree.getItems()) {
			var item = operationOf(candidate);
			if (item == null) {
				continue;
			}
			
			if (item.isFinished()) {
				toRemove.add(item);
			}
		}
		
		for (var item : toRemove) {
			removeItem(item);
		}
	}

	@Override
	public void addOperation(Operation operation) {
		SwtHelper.runOnDisplay(tree, () -> {

			OperationItem item = null;
			// A parentless operation becomes a root; so does one whose parent has no item yet,
			// rather than being dropped.
			if (null == operation.getParent()) {
				item = new OperationItem(operation);
				rootItems.addFirst(item);
			} else { // try to find parent
				var parentTreeItem = itemsByKey.get(operation.getParent());
				if (parentTreeItem != null) {
					item = new OperationItem(parentTreeItem, operation);
				} else {
					item = new OperationItem(operation);
					rootItems.addFirst(item);
				}
			}

			// Styled operations show their description followed by the summary built in
			// appendSummary.
			if (operation.isStyled()) {
				item.setText(appendSummary(operation.getDescription(), operation));
			} else {
				item.setText(operation.getDescription());
			}

			item.setImage(operation.getImage());

			// Registered before the sub rows are built; the operation counts as running until
			// updateOperation sees DONE or ERROR or removeItem drops it.
			itemsByKey.put(operation, item);
			runningKeys.add(operation.getKey().toString());

			// Sub-operations become child rows and are mapped so updates can find them; only the
			// active sub, when the operation marks it styled, gets the summary appended.
			for (var sub : operation.getSubOperations()) {
				var operationItem = new OperationItem(item, sub);
				var description = sub.getDescription();
				if (operation.getActiveSub() == sub && operation.isActiveSubStyled()) {
					operationItem.setText(appendSummary(description, operation));
				} else if (operation.getFinalSub() == sub) {
					operationItem.setText(description);
				} else {
					operationItem.setText(description);
				}
				itemsByKey.put(sub, operationItem);
			}

			treeViewer.refresh();
			// Only new top-level operations are scrolled into view, and only while the tree exists
			// and has rows.
			if (!SwtHelper.isDisposed(tree) && !isTreeEmpty() && operation.getParent() == null) {
				treeViewer.reveal(item);
			}

		});
	}

	@Override
	public void removeOperation(Operation operation) {
		removeItem(operation);
	}

	/**
	 * Children are removed first through recursive calls, so their entries and keys are dropped
	 * before the parent's item.
	 */
	private void removeItem(Operation operation) {
		SwtHelper.runOnDisplay(tree, () -> {

			// clear descending children first
			for (var childOp : operation.getChildren()) {
				removeItem(childOp);
			}

			// An operation that was never added or is already removed stops here; its children
			// were still processed above.
			var operationItem = itemsByKey.get(operation);
			if (operationItem == null) {
				return;
			}

			itemsByKey.remove(operation);

			// Top-level items leave rootItems, nested ones leave their parent item.
			if (null == operationItem.parent()) {
				rootItems.remove(operationItem);
			} else {
				operationItem.parent().removeChild(operationItem);
			}

			runningKeys.remove(operation.getKey().toString());
			// Idle fires whenever the set is empty after this removal, also when the key was
			// already gone because updateOperation saw the operation end.
			if (runningKeys.isEmpty()) {
				fireIdle();
			}

			// Sub-operation rows go with their parent item, so only their map entries need
			// dropping.
			for (var subOp : operation.getSubOperations()) {
				itemsByKey.remove(subOp);
			}

			treeViewer.refresh();
			if (isTreeEmpty()) {
				callback.forEachListener(OperationListener::onAllFinished);
			}

		});
	}

	public boolean isTreeEmpty() {
		return tree.getItems().length == 0;
	}
	
	/**
	 * Operations with a display update queued and not yet run; a concurrent set, as
	 * updateOperation reads and adds to it before handing work to the display, where the queued
	 * block removes from it.
	 */
	private final Set<Operation> pendingOperations = ConcurrentHashMap.newKeySet();

	@Override
	public void updateOperation(Operation operation) {
		// coalesce rapid updates of the same operation
		if (pendingOperations.contains(operation)) {
			// A call while an update is already queued returns at once; the queued block reads the
			// operation's state when it runs, so it still shows the latest values.
			return;
		} else {
			pendingOperations.add(operation);
		}
		
		SwtHelper.runOnDisplay(tree, () -> {
			// Cleared first, so an update arriving while this block runs queues a fresh pass
			// instead of being skipped.
			pendingOperations.remove(operation);
			var operationItem = itemsByKey.get(operation);
			if (operationItem == null) {
				Logger.debug("Couldn't find tree item for background op");
				return;
			}

			if (operation.isStyled()) {
				// Removable operations collect a history: each update appends a line prefixed with
				// the local time as yyyy-MM-dd HH:mm:ss, a colon and two spaces, while others have
				// their text replaced.
				if (operation.isRemovable()) {
					operationItem.appendText(LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"))
							+ ":  " + appendSummary(operation.getDescription(), operation));
				} else {
					operationItem.setText(appendSummary(operation.getDescription(), operation));
				}
			} else {
				if (operation.isRemovable()) {
					operationItem.appendText(LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"))
							+ ":  " + operation.getDescription());
				} else {
					operationItem.setText(operation.getDescription());
				}
			}
			
			operationItem.setImage(operation.getImage());
			
			// Only DONE and ERROR end the running state; other statuses keep the key.
			if (operation.getStatus() == OperationStatus.DONE || operation.getStatus() == OperationStatus.ERROR) {
				runningKeys.remove(operation.getKey().toString());
				if (runningKeys.isEmpty()) {
					fireIdle();
				}
			}

			// Every sub row's text is reset on each update; a missing entry is logged and skipped.
			for (var subOp : operation.getSubOperations()) {
				var subNode = itemsByKey.get(subOp);
				if (subNode == null) {
					Logger.debug("Couldn't find tree item for background op description");
					continue;
				}

				
				var description = subOp.getDescription();
				if (operation.getActiveSub() == subOp && operation.isActiveSubStyled()) {
					subNode.setText(appendSummary(description, operation));
					treeViewer.update(subNode, null);
					continue;
				}

				subNode.setText(description);
				treeViewer.update(subNode, null);

			}

			// Guards the final update of the operation's own row against a missing or disposed
			// viewer.
			if (null == treeViewer || SwtHelper.isDisposed(treeViewer.getTree())) {
				return;
			} else {
				treeViewer.update(operationItem, null);
			}

		});

	}

	public void addIdleListener(Runnable callback) {
		idleListeners.add(callback);
	}

	private void fireIdle() {
		idleListeners.forEach(Runnable::run);
	}

	/**
	 * Removable operations that have children show their children's summary; all others show their
	 * own.
	 */
	private static String summaryText(Operation operation) {
		return operation.isRemovable() && !operation.getChildren().isEmpty() ? operation.getChildrenSummary()
				: operation.getSummary();
	}

	/**
	 * Works on a copy so the operation's description is left as it was; the space is added only
	 * after non-empty text, so an empty description yields the summary alone.
	 */
	private static StyledString appendSummary(StyledString styledText, Operation operation) {
		var styled = StyledStrings.copy(styledText);
		if (styled.length() != 0) {
			styled.append(" ");
		}
		styled.append(summaryText(operation));
		return styled;
	}

	/**
	 * Runs on every menu show. With nothing selected the menu stays empty; otherwise it lists Copy
	 * and Copy All, then Cancel for running or pending operations (enabled only if cancellable) or
	 * Remove for removable ones, then the extra actions.
	 */
	final void fillMenu(Menu menu) {
		for (var item : menu.getItems()) {
			item.dispose();
		}

		var selectedData = selectedOperation();
		var selectedItem = selectedNode();
		if (null == selectedItem || null == selectedData) {
			return;
		}
		
		var copyMenuItem = new AcceleratorWidget(menu, SWT.PUSH);
		copyMenuItem.setText("Co&py");
		copyMenuItem.setImage(IconCache.get(Icon.Copy));
		copyMenuItem.addSelectionListener(new CopyListener(this, selectedItem));

		var copyWholeMenuItem = new AcceleratorWidget(menu, SWT.PUSH);
		copyWholeMenuItem.initialize();
		copyWholeMenuItem.setText("Copy &All");
		copyWholeMenuItem.addSelectionListener(new CopyAllListener(this));

		// Only Cancel gets a separator before it; Remove follows Copy All directly.
		if (selectedData.getStatus() == OperationStatus.RUNNING		|| selectedData.getStatus() == OperationStatus.PENDING) {
			
			new MenuItem(menu, SWT.SEPARATOR);
			var cancelMenuItem = new AcceleratorWidget(menu, SWT.PUSH);
			cancelMenuItem.setText("&Cancel");
			AcceleratorSupport.applyAccelerator(cancelMenuItem, KeyBindingIds.GENERAL_REMOVE_ITEM);
			cancelMenuItem.initialize();
			
			cancelMenuItem.addSelectionListener(new CancelListener(this, selectedData));
			cancelMenuItem.setEnabled(selectedData.isCancellable());
		} else if (selectedData.isRemovable()) {
			var removeMenuItem = new AcceleratorWidget(menu, SWT.PUSH);
			removeMenuItem.setText("&Remove");
			removeMenuItem.initialize();
			AcceleratorSupport.applyAccelerator(removeMenuItem, KeyBindingIds.GENERAL_REMOVE_ITEM);
			
			removeMenuItem.addSelectionListener(new RemoveListener(this, selectedData));
		}

		// The separator appears only when there are actions to list.
		var actions = buildMenuActions(selectedData);

		if (!actions.isEmpty()) {
			new MenuItem(menu, SWT.SEPARATOR);
		}

		for (var action : actions) {
			var actionItem = new AcceleratorWidget(menu, SWT.PUSH);
			actionItem.setText(action.name);
			
			actionItem.initialize();
			actionItem.addSelectionListener(new MenuActionListener(this, action));
			actionItem.setEnabled(action.enabled);
		}

	}


	/**
	 * The status log entry is always listed but enabled only when hasIssues finds one; a reveal
	 * entry is added only for a set path and enabled only once the operation has finished.
	 */
	private List<MenuAction> buildMenuActions(Operation selected) {
		var actions = new ArrayList<MenuAction>();
		actions.add(new MenuAction("Show status log...", () -> showStatusLog(selected), hasIssues(selected)));

		if (null != selected.getOutputPath()) {
			try {
				actions.add(new MenuAction(OsUtils.isMac() ? "Reveal in Finder..." : "Open in File Explorer...",
						FileRevealer.revealAction(selected.getOutputPath()), selected.isFinished()));
			} catch (Exception exc) {
				Logger.warn(exc);
			}
		}

		if (null != selected.getLogPath()) {
			try {
				actions.add(new MenuAction(OsUtils.isMac() ? "Reveal Log in Finder..." : "Open Log in File Explorer...",
						FileRevealer.revealAction(selected.getLogPath()), selected.isFinished()));
			} catch (Exception exc) {
				Logger.warn(exc);
			}
		}

		return actions;
	}
	
	

	public void showStatusLog(Operation selected) {
		var view = MainWindow.getInstance();
		
		// ERROR maps to ERROR when there are no children or all of them failed, and to WARNING
		// when some succeeded; DONE maps to WARNING if there are warnings or errors, else
		// INFORMATION; any other status is INFORMATION.
		var severity = switch (selected.getStatus()) {
		case ERROR -> selected.getChildren().isEmpty() || selected.allChildrenFailed()
				? StatusSeverity.ERROR
				: StatusSeverity.WARNING;
		case DONE -> selected.hasWarnings() || selected.hasErrors()
				? StatusSeverity.WARNING
				: StatusSeverity.INFORMATION;
		default -> StatusSeverity.INFORMATION;
		};

		// The dialog uses this view's shell when the operation model reports the shell available,
		// otherwise the main window's shell.
		StatusDialog.show(view.getOperationModel().isShellAvailable() ? getShell() : MainWindow.getShell(),
				"Report", selected.reportText(LogLevel.NORMAL),
				StatusDialog.options().severity(severity).title("Status Log"));
	}
	
	/**
	 * Writes one line per row, depth first in pre-order; nothing is copied when there are no rows.
	 */
	final void copyAllText() {
		var buffer = new StringBuilder();

		var queue = new ArrayList<TreeItem>();
		if (tree.getItems() != null) {
			queue.addAll(Arrays.asList(tree.getItems()));
		}

		while (!queue.isEmpty()) {
			var rootItem = queue.remove(0);
			buffer.append(rootItem.getText());
			buffer.append('\n');

			var subItems = rootItem.getItems();
			if (null != subItems) {
				// Children go to the front of the queue in reverse order, so the first child comes
				// next: A with children A1 and A2, then B, yields A, A1, A2, B.
				for (var i = subItems.length - 1; i >= 0; i--) {
					queue.add(0, subItems[i]);
				}
			}
		}

		var textToCopy = buffer.toString();
		if (!textToCopy.isEmpty()) {
			ClipboardUtil.copyText(textToCopy);
		}
	}
	
	/**
	 * Breadth-first search over the existing tree rows; the first row whose operation equals the
	 * argument is selected and scrolled into view, while null or no match does nothing.
	 */
	public void revealOperation(Operation operation) {
		if (null == operation) {
			return;
		}
		
		var rootItems = tree.getItems();
		if (null == rootItems) {
			return;
		}
		
		var queue = new ArrayDeque<TreeItem>(Arrays.asList(rootItems));
		while (!queue.isEmpty()) {
			var item = queue.poll();
			var itemOperation = operationOf(item);
			if (operation.equals(itemOperation)) {
				tree.select(item);
				tree.showItem(item);
				return;
			}
			queue.addAll(Arrays.asList(item.getItems()));
		}
	}
	
	/**
	 * Applies the colour to the inner tree as well, which fills the whole composite.
	 */
	@Override
	public void setBackground(Color color) {
		super.setBackground(color);
		tree.setBackground(color);
	}

	/**
	 * Registration is skipped silently once the tree is disposed.
	 */
	public void addSelectionListener(SelectionListener listener) {
		if (!SwtHelper.isDisposed(tree)) {
			tree.addSelectionListener(listener);
		}
	}

	public void addPostSelectionChangedListener(ISelectionChangedListener listener) {
		if (!SwtHelper.isDisposed(tree)) {
			treeViewer.addPostSelectionChangedListener(listener);
		}
	}

	/**
	 * True when at least one issue entry is at NORMAL severity or above; an empty issue list gives
	 * false.
	 */
	public boolean hasIssues(Operation selected) {
		if (!selected.getIssues().isEmpty()) {
			if (selected.getIssues().getEntries().stream().anyMatch(issue -> issue.getLevel().severity >= LogLevel.NORMAL.severity)) {
				return true;
			}
		}
		return false;
	}

}
