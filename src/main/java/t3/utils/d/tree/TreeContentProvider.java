/*
 * Lets the viewer walk the operation tree: a LinkedList input, such as the view's root list,
 * becomes the top-level elements, and OperationItem supplies children, parent and hasChildren. Any
 * other input or element gives no elements, no children, a null parent or false.
 */
package t3.utils.d.tree;

import java.util.LinkedList;

import org.eclipse.jface.viewers.ITreeContentProvider;

import t3.utils.operations.OperationItem;

class TreeContentProvider implements ITreeContentProvider {

	public Object[] getElements(Object inputElement) {
		if (inputElement instanceof LinkedList<?>) {
			return ((LinkedList<?>) inputElement).toArray();
		}
		
		return new Object[0];
	}

	public Object[] getChildren(Object element) {
		if (element instanceof OperationItem) {
			return ((OperationItem) element).children();
		} else {
			return new Object[0];
		}	
	}

	public Object getParent(Object element) {
		if (element instanceof OperationItem) {
			return ((OperationItem) element).parent();
		} else {
			return null;
		}	
	}

	public boolean hasChildren(Object element) {
		if (element instanceof OperationItem) {
			return ((OperationItem) element).hasChildren();
		} else {
			return false;
		}	
	}
}
