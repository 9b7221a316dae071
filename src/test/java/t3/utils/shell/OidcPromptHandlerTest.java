package t3.utils.shell;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.junit.jupiter.api.Test;

class OidcPromptHandlerTest {

	final Display display = Display.getDefault();
	final List<String> seen = new ArrayList<>();

	@Test
	void showsMongoshDeviceCodePromptWithLinkAndCopyableCodeThenDismissesIt() {
		OidcPromptHandler handler = new OidcPromptHandler();
		handler.setDatabase("shop");
		Consumer<String> output = handler.createOutputCollector();
		output.accept("Visit the following URL to complete authentication: https://idp.example/device ");
		output.accept("Enter the following code on that page: QWERTY42 ");
		output.accept("Waiting for the login to complete...");
		Consumer closer = handler.createCloser();
		display.timerExec(300, () -> inspect(closer));
		handler.createPromptListener().accept(null);

		long end = System.currentTimeMillis() + 30_000;
		while (seen.size() < 3 || dialogShell() != null) {
			assertTrue(System.currentTimeMillis() < end, "timed out: " + seen);
			if (!display.readAndDispatch()) {
				Thread.onSpinWait();
			}
		}
		assertTrue(seen.get(0).contains("shop") && seen.get(0).contains("<a href=\"https://idp.example/device\">"), seen.get(0));
		assertEquals("QWERTY42", seen.get(1));
		assertEquals("QWERTY42", seen.get(2), "Copy Code puts the code on the clipboard");
	}

	/** Reads the open prompt, presses Copy Code, then lets the handler close it. */
	void inspect(Consumer closer) {
		Shell shell = dialogShell();
		if (shell == null) {
			display.timerExec(100, () -> inspect(closer));
			return;
		}
		for (Control control : all(shell)) {
			if (control instanceof Link link) {
				seen.add(link.getText());
			}
		}
		for (Control control : all(shell)) {
			if (control instanceof Text text) {
				seen.add(text.getText());
			} else if (control instanceof ToolBar bar) {
				bar.getItem(0).notifyListeners(SWT.Selection, null);
				Clipboard clipboard = new Clipboard(display);
				seen.add((String) clipboard.getContents(TextTransfer.getInstance()));
				clipboard.dispose();
			}
		}
		closer.accept(null);
	}

	Shell dialogShell() {
		for (Shell shell : display.getShells()) {
			if (!shell.isDisposed() && shell.isVisible() && "Browser authentication needed".equals(shell.getText())) {
				return shell;
			}
		}
		return null;
	}

	static List<Control> all(Composite parent) {
		List<Control> controls = new ArrayList<>();
		for (Control child : parent.getChildren()) {
			controls.add(child);
			if (child instanceof Composite composite) {
				controls.addAll(all(composite));
			}
		}
		return controls;
	}
}
