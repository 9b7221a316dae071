/*
 * On selection, puts the item's getText() on the clipboard through ClipboardUtil. The event is
 * ignored, so any selection of the widget copies.
 */
package t3.utils.d.tree;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

import t3.utils.ClipboardUtil;
import t3.utils.operations.OperationItem;

/**
 * Copies the text of one row, with its history.
 */
class CopyListener extends SelectionAdapter {
	final OperationTreeView operationTree;
	final OperationItem item;

	CopyListener(OperationTreeView operationTree, OperationItem item) {
		this.operationTree = operationTree;
		this.item = item;
	}

	@Override
	public void widgetSelected(SelectionEvent e) {
		ClipboardUtil.copyText(item.getText());
	}
}
