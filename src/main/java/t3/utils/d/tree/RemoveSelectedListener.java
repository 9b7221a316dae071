package t3.utils.d.tree;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.ToolItem;

/**
 * Acts on the selection held by the main window's operation model. Operations that have not
 * finished are ignored.
 */
class RemoveSelectedListener extends SelectionAdapter {
	
	final OperationsPanel owner;
	final t3.dataman.gui.MainWindow view;

	final ToolItem firstButton;
	final ToolItem secondButton;
	final ToolItem thirdButton;
	final ToolItem fourthButton;
	
	
	RemoveSelectedListener(OperationsPanel owner, t3.dataman.gui.MainWindow view, ToolItem firstButton,
			ToolItem secondButton, ToolItem thirdButton, ToolItem fourthButton) {
		this.owner = owner;
		this.view = view;
		this.firstButton = firstButton;
		this.secondButton = secondButton;
		this.thirdButton = thirdButton;
		this.fourthButton = fourthButton;
	}
	
	private void disableButtons() {
		firstButton.setEnabled(false);
		secondButton.setEnabled(false);
		thirdButton.setEnabled(false);
		fourthButton.setEnabled(false);
	
	}
	
	@Override
	public void widgetSelected(SelectionEvent e) {
		var selected = view.getOperationModel().getSelectedOperation();
		
		selected.ifPresent(sel -> {
			if (!sel.isFinished()) {
				return;
			}
			
			view.getOperationTree().removeMatching(sel);
			view.getOperationTree().clearSelection();
			// After the removal nothing stays selected, so all four toolbar buttons are switched
			// off.
			disableButtons();
		});
	}
}
