/*
 * Forwards each SWT selection on the widget it is attached to straight to its owner's
 * performAction, ignoring the event details.
 */
package utils.docsview;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class ActionSelectionListener extends SelectionAdapter{
	
	final ActionHost owner;

	@Override
	public void widgetSelected(SelectionEvent e){
		owner.performAction();
	}

	ActionSelectionListener(ActionHost owner){
		this.owner=owner;
	}
	
}
