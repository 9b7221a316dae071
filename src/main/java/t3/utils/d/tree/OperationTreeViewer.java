package t3.utils.d.tree;

import org.eclipse.jface.viewers.DelegatingStyledCellLabelProvider;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.widgets.Tree;

/**
 * The viewer of the operations tree: rows from the operation nodes, styled text. Each refresh expands every
 * row, so the children of an operation show as they start.
 */
class OperationTreeViewer extends TreeViewer {

	OperationTreeViewer(Tree tree) {
		super(tree);
		setContentProvider(new TreeContentProvider());
		setLabelProvider(new DelegatingStyledCellLabelProvider(new StatusLabelProvider()));
	}

	@Override
	public void refresh() {
		super.refresh();
		expandAll();
	}
}
