/*
 * Holds the result of a shell run: its output text, elapsed duration, status and optional query
 * info, all in final fields set once. The shorter constructors chain into the four-argument one,
 * filling in Duration.ZERO and a null query info.
 */
package t3.utils.shell;

import java.time.Duration;

public class ShellOutput {

    private final String text;
    private final Duration duration;
    private final ShellStatus shellStatus;

    /**
     * Null whenever the two- or three-argument constructor was used, so callers of
     * getShellQueryInfo must handle null.
     */
    private final ShellQueryInfo shellQueryInfo;

    public ShellOutput(String text, ShellStatus shellStatus) {
        this(text, Duration.ZERO, shellStatus);
    }

    public ShellOutput(String text, Duration duration, ShellStatus shellStatus) {
        this(text, duration, shellStatus, null);
    }

    public ShellOutput(String text, Duration duration, ShellStatus shellStatus, ShellQueryInfo shellQueryInfo) {
        this.text = text;
        this.duration = duration;
        this.shellStatus = shellStatus;
        this.shellQueryInfo = shellQueryInfo;
    }

    public String getText() {
        return text;
    }

    public Duration getDuration() {
        return duration;
    }

    public ShellStatus getShellStatus() {
        return shellStatus;
    }

    public ShellQueryInfo getShellQueryInfo() {
        return shellQueryInfo;
    }

    @Override
    public String toString() {
        // Prints the whole text inside single quotes, so long output makes long log lines.
        return "ShellOutput{" +
                "text='" + text + '\'' +
                ", duration=" + duration +
                ", shellStatus=" + shellStatus +
                ", shellQueryInfo=" + shellQueryInfo +
                '}';
    }
}
