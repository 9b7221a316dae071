/*
 * Handles the remove toolbar button: it takes the operation model's selected operation and, only
 * once that has finished, removes matching top-level rows from the operation tree, clears the
 * selection and disables the cancel, remove, log and reveal buttons. With no selection or a
 * running operation nothing changes.
 */
package t3.utils.d.tree;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.ToolItem;

class RemoveSelectedListener extends SelectionAdapter {
	
	final OperationsPanel owner;
	final t3.dataman.gui.MainWindow view;

	final ToolItem cancelButton;
	final ToolItem removeButton;
	final ToolItem logButton;
	final ToolItem revealButton;
	
	
	RemoveSelectedListener(OperationsPanel owner, t3.dataman.gui.MainWindow view, ToolItem cancelButton,
			ToolItem removeButton, ToolItem logButton, ToolItem revealButton) {
		this.owner = owner;
		this.view = view;
		this.cancelButton = cancelButton;
		this.removeButton = removeButton;
		this.logButton = logButton;
		this.revealButton = revealButton;
	}
	
	private void disableButtons() {
		cancelButton.setEnabled(false);
		removeButton.setEnabled(false);
		logButton.setEnabled(false);
		revealButton.setEnabled(false);
	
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
			disableButtons();
		});
	}
}
