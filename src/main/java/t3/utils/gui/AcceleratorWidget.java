/*
 * A push menu item whose visible text is its label plus, after a tab, the formatted accelerator.
 * setText and setAccelerator both store their value and then rebuild the visible text through
 * initialize, while getText returns only the label.
 */
package t3.utils.gui;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;

import t3.utils.shortcut.KeyAccelerator;

/**
 * A menu item that shows its accelerator, formatted for the platform, after its text.
 */
public class AcceleratorWidget extends MenuItem {

	/**
	 * Starts empty so initialize can run before any text is set.
	 */
	private String label = "";

	public AcceleratorWidget(Menu menu, int style) {
		super(menu, style);
	}

	public static AcceleratorWidget addMenuItem(String text, Menu menu, Listener selectionListener) {
		AcceleratorWidget item = new AcceleratorWidget(menu, SWT.PUSH);
		item.setText(text);
		item.addListener(SWT.Selection, selectionListener);
		item.initialize();
		return item;
	}

	/**
	 * Shows the current accelerator after the text.
	 */
	public void initialize() {
		int accelerator = getAccelerator();
		// An accelerator of 0 means none, so only the label shows; otherwise a tab separates the
		// label from the key text.
		super.setText(accelerator == 0 ? label : label + "\t" + KeyAccelerator.fromAccelerator(accelerator).formatAccelerator());
	}

	@Override
	public void setText(String text) {
		label = text;
		initialize();
	}

	/**
	 * The text without the accelerator.
	 */
	@Override
	public String getText() {
		return label;
	}

	@Override
	public void setAccelerator(int accelerator) {
		setAccelerator(accelerator, true);
	}

	public void setAccelerator(int accelerator, boolean updateText) {
		super.setAccelerator(accelerator);
		// Passing false leaves the shown text as it is until initialize is called.
		if (updateText)
			initialize();
	}

	@Override
	protected void checkSubclass() {
	}
}
