package t3.dataman.gui.chatGPT.attachments;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;

/**
 * One attachment chip: icon, label and a remove mark; a click on the mark sends SWT.Selection to the chip's
 * parent with the chip as the event's item.
 */
class TabChip extends Composite {

	TabChip(Composite parent, String label, Image icon, Color background) {
		super(parent, SWT.NONE);
		RowLayout layout = new RowLayout();
		layout.center = true;
		setLayout(layout);
		setBackground(background);
		setBackgroundMode(SWT.INHERIT_FORCE);
		if (icon != null) {
			new Label(this, SWT.NONE).setImage(icon);
		}
		new Label(this, SWT.NONE).setText(label);
		Label remove = new Label(this, SWT.NONE);
		remove.setText("\u00d7");
		remove.setToolTipText("Remove");
		remove.addListener(SWT.MouseUp, e -> {
			Event event = new Event();
			event.item = this;
			parent.notifyListeners(SWT.Selection, event);
		});
	}
}
