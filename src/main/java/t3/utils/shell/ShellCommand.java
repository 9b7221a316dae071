package t3.utils.shell;

import t3.utils.BinarySubtypes;

/**
 * Represents a command to the shell:
 *
 */
public final class ShellCommand {

    /**
     * Immutable. The shorter constructors default to priority 0, no query redirection and a null
     * context.
     */
    private final String command;
    private final String context;
    private final int priority;
    private final boolean redirectQueries;
    private final boolean fetchShellStatus;
    private final boolean fetchShellEnvironment;

    /**
     * Creates a new {@link ShellCommand} instance with a default priority:
     *
     * @param command the command to execute
     * @param fetchShellStatus true to retrive shell status after command
     *                         execution or false to skip
     */
    public ShellCommand(String command, boolean fetchShellStatus) {
        // Does not fetch the shell environment.
        this(command, fetchShellStatus, false);
    }

    /**
     * Creates a new {@link ShellCommand} instance with a default priority:
     *
     * @param command the command to execute
     * @param fetchShellStatus true to retrive shell status after command
     *                         execution or false to skip
     * @param fetchShellEnvironment true to retrive shell environment after
     *                              command execution or false to skip
     */
    public ShellCommand(String command, boolean fetchShellStatus,
                        boolean fetchShellEnvironment) {
        // Uses priority 0 and leaves queries unaltered.
        this(command, 0, false, fetchShellStatus, fetchShellEnvironment);
    }

    /**
     * Creates a new {@link ShellCommand} instance:
     *
     * @param command the command to execute
     * @param priority the command's priority
     * @param redirectQueries true if queries within the shell are to be redirected;
     *                        false if they should be left unaltered
     */
    public ShellCommand(String command, int priority, boolean redirectQueries,
                        boolean fetchShellStatus, boolean fetchShellEnvironment) {
        // Context is null.
        this(command, null, priority, redirectQueries, fetchShellStatus, fetchShellEnvironment);
    }

    /**
     * Creates a new {@link ShellCommand} instance:
     * @param command the command to execute
     * @param context context of the command
     * @param priority the command's priority
     * @param redirectQueries true if queries within the shell are to be redirected;
     *                        false if they should be left unaltered
     */
    public ShellCommand(String command, String context, int priority, boolean redirectQueries,
                        boolean fetchShellStatus, boolean fetchShellEnvironment) {
        this.command = command;
        this.context = context;
        this.priority = priority;
        this.redirectQueries = redirectQueries;
        this.fetchShellStatus = fetchShellStatus;
        this.fetchShellEnvironment = fetchShellEnvironment;
    }

    public String getCommand() {
        return command;
    }

    public String getContext() {
        return context;
    }

    public int getPriority() {
        return priority;
    }

    public boolean isRedirectQueries() {
        return redirectQueries;
    }

    public boolean isFetchShellStatus() {
        return fetchShellStatus;
    }

    public boolean isFetchShellEnvironment() {
        return fetchShellEnvironment;
    }

    /**
     * The command is cut to 512 characters so long scripts stay readable in logs. Context and
     * priority are not printed.
     */
    @Override
    public String toString() {
        return "ShellCommand{" +
                "command='" + BinarySubtypes.abbreviate(command, 512) + '\'' +
                ", redirectQueries=" + redirectQueries +
                ", fetchShellStatus=" + fetchShellStatus +
                ", fetchShellEnvironment=" + fetchShellEnvironment +
                '}';
    }
}
