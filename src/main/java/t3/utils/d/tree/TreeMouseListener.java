package t3.utils.d.tree;

import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;

/**
 * A double click on an operation shows its status log.
 */
class TreeMouseListener extends MouseAdapter {
	final OperationTreeView operationTree;

	TreeMouseListener(OperationTreeView operationTree) {
		this.operationTree = operationTree;
	}

	@Override
	public void mouseDoubleClick(MouseEvent e) {
		var selected = operationTree.selectedOperation();
		if (selected != null) {
			operationTree.showStatusLog(selected);
		}
	}
}
