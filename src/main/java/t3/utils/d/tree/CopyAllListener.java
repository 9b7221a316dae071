/*
 * Forwards a menu item click to the operation tree's copyAllText, which copies the text of every
 * row to the clipboard.
 */
package t3.utils.d.tree;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class CopyAllListener extends SelectionAdapter {
	final OperationTreeView operationTree;

	CopyAllListener(OperationTreeView operationTree) {
		this.operationTree = operationTree;
	}

	@Override
	public void widgetSelected(SelectionEvent e) {
		operationTree.copyAllText();
	}
}
