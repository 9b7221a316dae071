/*
 * Each time the checkbox is toggled, copies its checked state into the owning delete dialog's
 * options as the add-to-history choice.
 */
package utils.docsview;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;

class CheckboxSelectionListener extends SelectionAdapter{
    
	final Button button;
	final DeleteConfirmDialog dialog;

    @Override
    public void widgetSelected(SelectionEvent e){
        dialog.options.setAddToHistory(button.getSelection());
    }

	CheckboxSelectionListener(DeleteConfirmDialog dialog,Button button){
		this.dialog=dialog;
		this.button=button;
	}
	
}
