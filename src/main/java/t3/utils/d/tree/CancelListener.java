/*
 * Selection handler that, on any selection, asks the operations tree's callback to cancel the one
 * operation given at construction.
 */
package t3.utils.d.tree;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

import t3.utils.operations.Operation;

class CancelListener extends SelectionAdapter {
	final OperationTreeView operationTree;
	final Operation operation;

	CancelListener(OperationTreeView operationTree, Operation operation) {
		this.operationTree = operationTree;
		this.operation = operation;
	}

	@Override
	public void widgetSelected(SelectionEvent e) {
		operationTree.callback.cancel(operation);
	}
}
