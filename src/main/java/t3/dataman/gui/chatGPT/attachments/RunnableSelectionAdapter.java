package t3.dataman.gui.chatGPT.attachments;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

// Thin adapter that delegates widgetSelected() to the owning ActionHost's action runnable
class RunnableSelectionAdapter extends SelectionAdapter {
    final ActionHost owner;
    RunnableSelectionAdapter(ActionHost owner) { this.owner = owner; }
    @Override public void widgetSelected(SelectionEvent ev) {
        // action is read at click time, so it can be set or replaced after registration. A null
        // action does nothing.
        if (owner.action != null) owner.action.run();
    }
}
