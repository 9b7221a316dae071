/*
 * Builds a toolbar of five buttons over an OperationTreeView and keeps each button's enabled state
 * in step with the selected operation. Both the tree and the panel register as listeners on the
 * OperationCallback and unregister when the panel is disposed. Each add, remove or update event
 * passes updateButtons to SwtHelper.runOnDisplay, and selection changes and the tree's idle events
 * call it too. Button actions read the selection through OperationModel, which yields nothing once
 * the tree is disposed.
 */
package t3.utils.d.tree;

import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.pmw.tinylog.Logger;

import t3.dataman.gui.MainWindow;
import t3.utils.operations.Operation;
import t3.utils.operations.OperationCallback;
import t3.utils.operations.OperationListener;
import t3.utils.shortcut.AcceleratorSupport;
import t3.utils.shortcut.KeyBindingIds;
import t3.utils.swt.FileRevealer;
import t3.utils.swt.SwtHelper;

/**
 * The operations panel at the bottom of the main window: a toolbar over the tree of background operations.
 * The toolbar acts on the selected operation (cancel, remove, status log, reveal its output) or clears all
 * finished ones.
 */
public class OperationsPanel extends Composite implements OperationListener {

	private final OperationTreeView tree;
	private final OperationModel model;
	private final ToolItem cancelButton;
	private final ToolItem removeButton;
	private final ToolItem logButton;
	private final ToolItem revealButton;
	private final ToolItem clearButton;

	public OperationsPanel(Composite parent, MainWindow window, OperationCallback callback) {
		super(parent, SWT.NONE);
		GridLayoutFactory.fillDefaults().spacing(0, 0).applyTo(this);
		ToolBar toolBar = new ToolBar(this, SWT.FLAT);
		cancelButton = button(toolBar, "Cancel", "Cancel the selected operation");
		removeButton = button(toolBar, "Remove", null);
		// The Remove tooltip is set through AcceleratorSupport with the GENERAL_REMOVE_ITEM
		// binding, not through the plain text argument above.
		AcceleratorSupport.bindToolTipText(removeButton, "Remove the selected finished operation",
				KeyBindingIds.GENERAL_REMOVE_ITEM, "");
		logButton = button(toolBar, "Status Log", "Show the status log of the selected operation");
		revealButton = button(toolBar, "Show Output", "Open the output file's folder in the file manager");
		new ToolItem(toolBar, SWT.SEPARATOR);
		clearButton = button(toolBar, "Clear Finished", "Remove all finished operations");

		tree = new OperationTreeView(this, callback);
		GridDataFactory.fillDefaults().grab(true, true).applyTo(tree);
		// The model wraps the tree, so it can only be made after the tree exists.
		model = new OperationModel(tree);
		callback.addListener(tree);
		callback.addListener(this);
		// Without this, the callback would keep notifying a panel and tree that are already
		// disposed.
		addDisposeListener(e -> {
			callback.removeListener(tree);
			callback.removeListener(this);
		});

		cancelButton.addListener(SWT.Selection, e -> model.getSelectedOperation().ifPresent(callback::cancel));
		removeButton.addSelectionListener(
				new RemoveSelectedListener(this, window, cancelButton, removeButton, logButton, revealButton));
		logButton.addListener(SWT.Selection, e -> model.getSelectedOperation().ifPresent(tree::showStatusLog));
		revealButton.addListener(SWT.Selection, e -> model.getSelectedOperation().ifPresent(this::reveal));
		clearButton.addListener(SWT.Selection, e -> tree.clear());
		// Post-selection, idle and the listener events below all end in updateButtons, the one
		// place that sets the enabled states.
		tree.addPostSelectionChangedListener(e -> updateButtons());
		tree.addIdleListener(this::updateButtons);
		// Sets the initial states before any selection or event arrives.
		updateButtons();
	}

	private static ToolItem button(ToolBar toolBar, String text, String toolTip) {
		ToolItem item = new ToolItem(toolBar, SWT.PUSH);
		item.setText(text);
		// A null tooltip, as for Remove, leaves the item without one.
		item.setToolTipText(toolTip);
		return item;
	}

	private void reveal(Operation operation) {
		try {
			// Any exception from building or running the reveal action is logged as a warning, so
			// it does not reach the SWT event loop.
			FileRevealer.revealAction(operation.getOutputPath()).run();
		} catch (Exception e) {
			Logger.warn(e);
		}
	}

	private void updateButtons() {
		// Deferred or idle calls can arrive after the panel is disposed, and SWT widgets throw
		// when used after dispose.
		if (isDisposed()) {
			return;
		}
		Operation selected = model.getSelectedOperation().orElse(null);
		// Cancel needs an unfinished, cancellable operation: a finished one stays disabled even if
		// it is cancellable.
		cancelButton.setEnabled(selected != null && !selected.isFinished() && selected.isCancellable());
		removeButton.setEnabled(selected != null && selected.isRemovable());
		logButton.setEnabled(selected != null && tree.hasIssues(selected));
		// Reveal needs a finished operation with an output path; a running export whose path is
		// already set stays disabled until it ends.
		revealButton.setEnabled(selected != null && selected.isFinished() && selected.getOutputPath() != null);
		// Depends only on the tree having rows, not on any of them being finished.
		clearButton.setEnabled(!tree.isTreeEmpty());
	}

	public OperationTreeView getTree() {
		return tree;
	}

	public OperationModel getModel() {
		return model;
	}

	@Override
	public void addOperation(Operation operation) {
		// Routed through SwtHelper.runOnDisplay for the panel, whereas onAllFinished calls
		// updateButtons on the calling thread.
		SwtHelper.runOnDisplay(this, this::updateButtons);
	}

	@Override
	public void removeOperation(Operation operation) {
		SwtHelper.runOnDisplay(this, this::updateButtons);
	}

	@Override
	public void updateOperation(Operation operation) {
		SwtHelper.runOnDisplay(this, this::updateButtons);
	}

	@Override
	public void onAllFinished() {
		updateButtons();
	}
}
