package t3.utils.d.tree;

import java.util.Optional;

import t3.utils.operations.Operation;
import t3.utils.swt.SwtHelper;

/**
 * The selection of the operations panel, for the main window's callers.
 */
public class OperationModel {

	private final OperationTreeView tree;

	OperationModel(OperationTreeView tree) {
		this.tree = tree;
	}

	public Optional<Operation> getSelectedOperation() {
		return Optional.ofNullable(SwtHelper.isDisposed(tree) ? null : tree.selectedOperation());
	}

	/**
	 * The panel's own window is open, so dialogs can sit on it.
	 */
	public boolean isShellAvailable() {
		return !SwtHelper.isDisposed(tree) && tree.getShell().isVisible();
	}
}
