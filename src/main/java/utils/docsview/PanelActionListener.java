package utils.docsview;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * Forwards every selection to the panel's runQuery; event details are unused.
 */
class PanelActionListener extends SelectionAdapter{
	
	final DocumentsPanel owner;

	@Override
	public void widgetSelected(SelectionEvent e){
		owner.runQuery();
	}

	PanelActionListener(DocumentsPanel owner){
		this.owner=owner;
	}
	
}
