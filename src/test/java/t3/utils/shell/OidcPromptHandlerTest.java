package t3.utils.shell;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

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
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import stubs.idp.IdpStub;
import stubs.mongo.MongoStub;
import t3.exec.ProcessConnector;
import t3.utils.connman.AuthMechanism;
import t3.utils.connman.ConnectionInfo;
import t3.utils.connman.ConnectionOptions;
import t3.utils.connman.hosts.ServerAddress;

class OidcPromptHandlerTest {

	final Display display = Display.getDefault();
	final List<String> seen = new ArrayList<>();

	@ParameterizedTest
	@ValueSource(booleans = { true, false })
	void showsMongoshDeviceCodePromptWithLinkAndCopyableCodeThenDismissesIt(boolean loginInsideTheShell) throws Exception {
		IdpStub idp = IdpStub.start(0);
		MongoStub mongo = MongoStub.start(0);
		mongo.enableOidc(idp.getIssuer(), "nimbus-mongo", "alice");
		mongo.requireAuth();
		ConnectionOptions options = new ConnectionOptions();
		options.setHosts(List.of(new ServerAddress("127.0.0.1", mongo.getPort())));
		options.setDatabase("shop");
		options.setAuthMechanism(AuthMechanism.OIDC);
		options.setOidcDeviceFlow(true);
		options.getShellAuthentication().setEnabled(loginInsideTheShell);
		// with the login inside mongosh or without it, as an IntelliShell on such a connection starts it
		MongoShell shell = new MongoshConnection(new ConnectionInfo(options, null), "test", () -> { }, new ProcessConnector(null), null);
		display.timerExec(100, this::inspect);
		CompletableFuture<Void> started = CompletableFuture.runAsync(() -> {
			try {
				shell.start(ShellSessionTest.NO_PROGRESS);
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
		try {
			long end = System.currentTimeMillis() + 60_000;
			while (!started.isDone() || dialogShell() != null) {
				assertTrue(System.currentTimeMillis() < end, "timed out: " + seen);
				if (!display.readAndDispatch()) {
					Thread.onSpinWait();
				}
			}
			started.join();
			assertTrue(seen.get(0).contains("shop") && seen.get(0).contains("<a href=\"" + idp.getIssuer() + "/device\">"), seen.get(0));
			assertTrue(seen.get(1).matches("[A-Z0-9]{8}"), seen.get(1));
			assertEquals(seen.get(1), seen.get(2), "Copy Code puts the code on the clipboard");
			assertEquals("idp/alice", shell.getStatus().getUser(), "logged in once the code was approved");
		} finally {
			shell.stop(true);
			mongo.stop();
			idp.stop();
		}
	}

	/** Reads the open prompt and presses Copy Code; the program closes it when the login is done. */
	void inspect() {
		Shell shell = dialogShell();
		if (shell == null) {
			display.timerExec(100, this::inspect);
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
