/*
 * Gives the viewer each row's styled text and icon: an OperationItem supplies its own styled text
 * and, when its value is an Operation, that operation's image, while any other element gets empty
 * text and the base provider's image.
 */
package t3.utils.d.tree;

import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.DelegatingStyledCellLabelProvider.IStyledLabelProvider;
import org.eclipse.jface.viewers.StyledString;
import org.eclipse.swt.graphics.Image;

import t3.utils.operations.Operation;
import t3.utils.operations.OperationItem;

class StatusLabelProvider extends ColumnLabelProvider implements IStyledLabelProvider {

	@Override
	public StyledString getStyledText(Object element) {
		if (element instanceof OperationItem) {
			return ((OperationItem) element).getStyledText();
		}
		return new StyledString("");
	}

	@Override
	public Image getImage(Object element) {
		if (element instanceof OperationItem) {
			var data = ((OperationItem) element).getValue();
			if (data instanceof Operation operation) {
				return operation.getImage();
			}
		}
		
		return super.getImage(element);
	}
}
