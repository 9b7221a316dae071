package t3.dataman.gui.chatGPT.attachments;

import org.eclipse.swt.widgets.Composite;

/**
 * The control that hosts the AI Helper's attachments.
 */
abstract class HostControl extends Composite {

	HostControl(Composite parent, int style) {
		super(parent, style);
	}
}
