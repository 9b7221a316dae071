package t3.utils.connman;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.widgets.Composite;

import t3.utils.swt.SwtHelper;

/**
 * A read-only text that shows the output of running scripts as it comes. It may be called from any thread.
 */
public class ConsoleView {

	private final StyledText text;

	public ConsoleView(Composite parent) {
		text = new StyledText(parent, SWT.MULTI | SWT.READ_ONLY | SWT.V_SCROLL | SWT.H_SCROLL | SWT.BORDER);
		parent.layout();
	}

	public void clear() {
		SwtHelper.runOnDisplay(text, () -> text.setText(""));
	}

	public void append(String output) {
		SwtHelper.runOnDisplay(text, () -> {
			text.append(output);
			text.setTopIndex(text.getLineCount() - 1);
		});
	}
}
