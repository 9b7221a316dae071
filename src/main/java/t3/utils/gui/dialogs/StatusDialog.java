package t3.utils.gui.dialogs;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Shell;

/**
 * A message dialog with a severity and an optional header above the message.
 */
public class StatusDialog extends MessageDialog {

	/** The severity and header of a status dialog. */
	public static class Options {
		private StatusSeverity severity = StatusSeverity.INFORMATION;
		private String header;
		private String title;

		public Options severity(StatusSeverity severity) {
			this.severity = severity;
			return this;
		}

		/**
		 * The window's title; the title given to {@link StatusDialog#show} then heads the message.
		 */
		public Options title(String title) {
			this.title = title;
			return this;
		}

		public Options header(String header) {
			this.header = header;
			return this;
		}
	}

	public StatusDialog(Shell parent, String title, String message, Options options) {
		super(parent, title, null, options.header == null ? message : options.header + "\n\n" + message,
				kindOf(options.severity), new String[] { IDialogConstants.OK_LABEL }, 0);
		setBlockOnOpen(false);
	}

	public static int show(Shell parent, String title, String message, Options options) {
		if (options.title != null && options.header == null) {
			options.header(title);
		}
		return new StatusDialog(parent, options.title != null ? options.title : title, message, options).open();
	}

	public static Options options() {
		return new Options();
	}

	private static int kindOf(StatusSeverity severity) {
		switch (severity) {
		case ERROR:
			return ERROR;
		case WARNING:
			return WARNING;
		default:
			return INFORMATION;
		}
	}
}
