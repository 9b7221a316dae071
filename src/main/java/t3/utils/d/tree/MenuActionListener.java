/*
 * Selection handler that runs one MenuAction's Runnable. The action's enabled flag is not checked
 * here; only its action is called.
 */
package t3.utils.d.tree;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class MenuActionListener extends SelectionAdapter {
	final OperationTreeView operationTree;
	final MenuAction action;

	MenuActionListener(OperationTreeView operationTree, MenuAction action) {
		this.operationTree = operationTree;
		this.action = action;
	}

	@Override
	public void widgetSelected(SelectionEvent e) {
		action.action.run();
	}
}
