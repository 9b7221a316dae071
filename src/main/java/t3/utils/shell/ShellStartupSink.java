package t3.utils.shell;

import java.time.Duration;

/**
 * Collects the transcript of a shell's start and the last status that its outputs carried.
 */
public class ShellStartupSink {

	/** Marks a notice of the shell's start that is no command's output. */
	public final ShellStatus noStatus = null;

	private final StringBuilder text = new StringBuilder();
	private Duration duration = Duration.ZERO;
	private ShellStatus status;

	public synchronized void appendOutput(ShellOutput output) {
		appendText(output.getText(), output.getShellStatus());
		if (output.getDuration() != null) {
			duration = duration.plus(output.getDuration());
		}
	}

	public synchronized void appendText(String line, ShellStatus shellStatus) {
		if (line != null && !line.isEmpty()) {
			text.append(line);
			if (!line.endsWith("\n")) {
				text.append('\n');
			}
		}
		if (shellStatus != null) {
			status = shellStatus;
		}
	}

	public synchronized ShellOutput getResult() {
		return new ShellOutput(text.toString(), duration, status);
	}
}
