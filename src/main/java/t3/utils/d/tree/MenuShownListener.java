/*
 * Rebuilds the tree's popup menu each time it is about to show by passing the held menu to
 * fillMenu, so its entries follow the current selection.
 */
package t3.utils.d.tree;

import org.eclipse.swt.events.MenuAdapter;
import org.eclipse.swt.events.MenuEvent;
import org.eclipse.swt.widgets.Menu;

class MenuShownListener extends MenuAdapter {
	final Menu menu;
	final OperationTreeView operationTree;

	MenuShownListener(OperationTreeView operationTree, Menu menu) {
		this.operationTree = operationTree;
		this.menu = menu;
	}

	@Override
	public void menuShown(MenuEvent e) {
		operationTree.fillMenu(menu);
	}
}
