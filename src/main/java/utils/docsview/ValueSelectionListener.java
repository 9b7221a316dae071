/*
 * Each time the attached widget is selected, tells the owning editor host to begin editing with
 * EditTarget.VALUE, ignoring the event details.
 */
package utils.docsview;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class ValueSelectionListener extends SelectionAdapter{
	
	final FieldEditorHost owner;

	@Override
	public void widgetSelected(SelectionEvent e){
		owner.beginEdit(EditTarget.VALUE);
	}

	ValueSelectionListener(FieldEditorHost owner){
		this.owner=owner;
	}
	
}
