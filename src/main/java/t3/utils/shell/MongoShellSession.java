/*
 * Starts and drives a legacy `mongo` shell process for one connection. `configureShell` can first
 * route each server address through an SSH tunnel. It then runs a `db = new Mongo(...).getDB(...)`
 * command and checks the echoed database name to decide whether the shell connected. On success it
 * applies read preference, write concern and authentication before calling `initializeShell`; when
 * the connection or authentication fails it still calls `initializeShell` and then sends `exit`.
 * `runCommand` reads the process output line by line until it meets the command's boundary line,
 * skipping the output of cancelled commands and dropping known warning lines. `tunnels`,
 * `running`, `process`, `status` and `cancelledRequestIds` are not declared here and come from the
 * `MongoShell` hierarchy.
 */
package t3.utils.shell;

import com.google.common.base.Strings;
import com.mongodb.ServerAddress;

import java.io.IOException;
import java.time.Duration;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.pmw.tinylog.Logger;

import t3.exec.ProcessConnector;
import t3.utils.connman.ConnectionInfo;
import t3.utils.connman.ReadPreferenceMode;
import t3.utils.connman.ProgressMonitor;
import t3.utils.connman.ConnectionOptions;
import t3.utils.ssh.SshTunnelException;

public class MongoShellSession extends MongoShell {

    /**
     * runCommand drops these lines (logging them at debug) instead of adding them to command
     * output. A line must equal an entry exactly, with no extra text.
     */
    private static final Set ignoredMessages = Set.of(
            "Cannot use 'commands' readMode, degrading to 'legacy' mode",
            "WARNING: No implicit session: Logical Sessions are only supported on server versions 3.6 and greater.");

    public MongoShellSession(
            ConnectionInfo connectionInfo,
            String initialDatabase,
            Runnable onExit, 
            ProcessConnector connector,
            Supplier serverSupplier) {
        super(connectionInfo, initialDatabase, onExit, connector, serverSupplier);
    }

    @Override
    protected String getShellExecutableName() {
        return "mongo";
    }

    @Override
    protected String getShellUtilsResourcePath() {
        return "mega_shell_utils.js";
    }

    /**
     * Left empty: this session needs no extra setup at this hook.
     */
    @Override
    protected void initializeSubclass() {
    }

    /**
     * `addresses` holds `ServerAddress` values. The progress task opened here is always closed
     * with the connection result before any later step runs.
     */
    @Override
    protected void configureShell(final ConnectionInfo connectionInfo, String initialDatabase, List addresses, ShellStartupSink shellSink, ProgressMonitor progressMonitor) throws SshTunnelException {

        // Launch the mongo shell "connection":
        final String progressName = "Connecting shell to \"" + connectionInfo.getName() + "\"";
        progressMonitor.beginTask(progressName);

        ConnectionOptions coi = connectionInfo.getOptions();

        if (coi.isSshTunnelEnabled()) {
            /*
             * Create the SSH tunnels, if necessary:
             */
            if(tunnels!=null) // close the tunnels of an earlier start
                closeTunnels();
            // A tunnel that fails to open maps to null and is filtered out, so a list shorter than
            // `addresses` is the only sign of failure.
            tunnels = (List) addresses.stream().map(sa -> {
                try {
                    return t3.utils.ssh.SshTunnels.forConnection(coi).openTunnel(((ServerAddress) sa).getHost(), ((ServerAddress) sa).getPort());
                } catch (SshTunnelException e) {
                    return null;
                }
            }).filter(Objects::nonNull).collect(Collectors.toList());
            // For example, 3 addresses with one failed tunnel leave 2 tunnels: every opened tunnel
            // is closed again and the start is aborted with an exception.
            if (tunnels.size() != addresses.size()) {
                closeTunnels();
                throw new SshTunnelException("SSH tunnel could not be created to some of the target servers");
            }
            // The shell is pointed at the local end of each tunnel instead of the real server, in
            // the same order as the original addresses.
            addresses = tunnels.stream().map(t -> new ServerAddress(t.getLocalHost(), t.getLocalPort())).collect(Collectors.toList());
        }

        // "test" is used when the initial database is null, empty or whitespace only.
        String database = "test";
        if (!Strings.nullToEmpty(initialDatabase).trim().isEmpty())
            database = initialDatabase;

        StringBuilder constructor = new StringBuilder();

        constructor.append("db = new Mongo(\"mongodb://");
        constructor.append(addresses.stream().map(a -> EditTarget.toHostPort((ServerAddress) a)).collect(Collectors.joining(",")));

        // The `replicaSet` option is added only when a set name is configured and there is more
        // than one address. With SSH tunnelling the option is left out and an info line is written
        // to the sink instead.
        if (!Strings.isNullOrEmpty(coi.getReplicaSetName()) && addresses.size() > 1) {
            if (coi.isSshTunnelEnabled()) {
                shellSink.appendText("[INFO] Connections to replica sets using SSH tunnelling are not fully supported by the MongoDB Shell. Some of the replica set features like \"read preference\" and \"read preference tag sets\" are only available with direct connections.", shellSink.noStatus);
                initStarted = true;
            } else {
                constructor.append("/?replicaSet=");
                constructor.append(coi.getReplicaSetName());
            }
        }

        constructor.append("\")").append(".getDB(\"");
        // The name is escaped for a JavaScript string literal, so quotes or backslashes in it
        // cannot end the `getDB("...")` argument early.
        constructor.append(org.apache.commons.text.StringEscapeUtils.escapeEcmaScript(database));
        constructor.append("\")");

        ShellCommand command = new ShellCommand(constructor.toString(), true);

        // Fetch output:
        ShellOutput output = execute(command);

        // Ensure the creation of the Mongo instance is successful,
        // ensure we connected to the correct database:
        final boolean connected;
        {
            // runCommand rejoins lines with "\n", so a '\r' in the name is compared as '\n'. The
            // name must be the whole output or a later full line. indexOf > 0 requires a line
            // before it.
            final String expectedDatabase = database.replace('\r', '\n');
            final String actualOutput = output.getText();
            // For example, output "test\n" or "some warning\ntest\n" counts as connected for
            // database "test", while "Error: ...\n" does not.
            connected = actualOutput.equals(expectedDatabase + "\n") || actualOutput.indexOf("\n" + expectedDatabase + "\n") > 0;
        }
        if (!connected)
            shellSink.appendOutput(output);
        else
            shellSink.appendText(output.getText(), output.getShellStatus());

        progressMonitor.endTask(progressName, connected, false);

        if (connected) {

            // Read preference is set only for multi-address connections, and only when the options
            // yield a mode; with no mode configured nothing is sent.
            if (addresses.size() > 1)
                t3.utils.connman.options.ReadPreferenceSupport.fromOptions(coi).ifPresent(readModeAndTags -> {
                    StringBuilder builder = new StringBuilder();
                    builder.append("db.getMongo().setReadPref(\"");
                    builder.append(readModeAndTags.toUriString());
                    builder.append("\"");
                    // Tag sets are appended only for non-primary modes, giving for example
                    // `db.getMongo().setReadPref("secondary", <tags>)`; primary gets just the
                    // mode.
                    if(ReadPreferenceMode.PRIMARY!=readModeAndTags){
                        builder.append(", ");
                        builder.append(coi.getReadPreferenceTags());
                    }
                    builder.append(")");
                    shellSink.appendOutput(execute(new ShellCommand(builder.toString(), false)));
                });

            // if WriteConcern is present and one of the values is set, set writeConcern
            if (coi.getWriteConcern() != null &&
                    (coi.getWriteConcern().getWObject() != null || coi.getWriteConcern().getWTimeout(TimeUnit.MILLISECONDS) != null || coi.getWriteConcern().getJournal() != null)) {
                // For example, w "majority" and j true with no timeout give
                // `db.getMongo().setWriteConcern({w:"majority",j:true})`.
                StringBuilder builder = new StringBuilder();

                builder.append("db.getMongo().setWriteConcern({");
                if (coi.getWriteConcern().getWObject() != null) {
                    builder.append("w:");
                    // A number of nodes stays a number; a mode or tag set name is quoted.
                    Object w = coi.getWriteConcern().getWObject();
                    builder.append(w instanceof Number ? w.toString() : "\"" + w + "\"");
                    builder.append(",");
                }
                if (coi.getWriteConcern().getWTimeout(TimeUnit.MILLISECONDS) != null) {
                    builder.append("wtimeout:");
                    builder.append(coi.getWriteConcern().getWTimeout(TimeUnit.MILLISECONDS));
                    builder.append(",");
                }
                if (coi.getWriteConcern().getJournal() != null) {
                    builder.append("j:");
                    builder.append(coi.getWriteConcern().getJournal());
                }

                builder.append("})");
                shellSink.appendOutput(execute(new ShellCommand(builder.toString(), false)));
            }

            // Ensure we authenticate, if required:
            if (coi.isAuthenticationRequired()) {
                String authName = "Authenticating shell";
                progressMonitor.beginTask(authName);

                // Diverge here if authorization database is not the startup database
                final boolean crossDbAuth = coi.getAuthenticationDatabase() != null && !coi.getAuthenticationDatabase().equals(database);

                if (crossDbAuth) {
                    // The shell's current database is switched first, so the script's `db` refers
                    // to the authentication database.
                    useDatabase(coi.getAuthenticationDatabase(),  false);

                    // Null output becomes "" and surrounding whitespace is trimmed before the
                    // lines are checked.
                    String authOutput = Strings.nullToEmpty(runRaw(
                            ShellAuthScripts.buildAuthScript(coi)).getText()
                    ).trim();

                    // Success is a "1" line anywhere in the trimmed output.
                    final boolean authenticated = List.of(authOutput.split("\n")).contains("1");

                    progressMonitor.endTask(authName, authenticated, false);

                    if (authenticated) {
                        shellSink.appendOutput(new ShellOutput("authenticated\n", status));

                        // switch back to the startup database
                        useDatabase(database, false);
                        
                        // `initializeShell` runs only after the shell is back on the startup
                        // database.
                        initializeShell(shellSink, progressMonitor);
                    } else {
                        // The message is built from the auth mechanism and the trimmed shell
                        // output.
                        String failureMessage = ShellAuthScripts.explainAuthFailure(coi, authOutput);

                        shellSink.appendOutput(new ShellOutput(failureMessage, status));
                        initializeShell(shellSink, progressMonitor);
                        // The shell is initialized first and then told to exit, so the failure
                        // text stays visible in the sink.
                        runRaw("exit");
                    }
                } else {
                    final ShellOutput authenticationResult = runRaw(
                            ShellAuthScripts.buildAuthScript(coi)
                    );

                    // This path is stricter than the cross-database one: the whole trimmed output
                    // must be exactly "1", so "warning\n1" counts as a failure here.
                    final boolean authenticated = Strings.nullToEmpty(authenticationResult.getText()).trim().equals("1");
                    progressMonitor.endTask(authName, authenticated, false);

                    final ShellStatus status = authenticationResult.getShellStatus();

                    if (authenticated) {
                        shellSink.appendOutput(new ShellOutput("authenticated\n", status));
                        initializeShell(shellSink, progressMonitor);
                    } else {
                        shellSink.appendOutput(new ShellOutput("authentication failed, please review connection settings.\n", status));
                        initializeShell(shellSink, progressMonitor);
                        runRaw("exit");
                    }
                }

            } else {
                initializeShell(shellSink, progressMonitor);
            }
        } else {
            // When the connection check fails, the shell is still initialized and then closed with
            // `exit`.
            initializeShell(shellSink, progressMonitor);
            runRaw("exit");
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected ShellOutput runCommand(String boundary, Consumer consumer, BooleanSupplier isCancelled) {
        // `result` stays null until the first kept line, so a command with no output returns "".
        StringBuilder result = null;
        long startTime = System.currentTimeMillis();

        // The loop ends on the boundary line, on cancellation, or when `running` turns false.
        while (running) {
            try {
                if (isCancelled != null && isCancelled.getAsBoolean()) {
                    // The command runs on; the next command skips its output up to its boundary.
                    cancelledRequestIds.add(boundary);
                    break;
                }

                String line = null;
                // `ready()` is checked first so that `readLine` never blocks; this lets
                // cancellation and `running` be polled about every 10 ms.
                if (process.getReader().ready())
                    line = process.getReader().readLine();

                if (line == null) {
                    pauseBetweenReads(10);
                } else if (!cancelledRequestIds.isEmpty()) {
                    // the boundary may follow a shell prompt
                    cancelledRequestIds.remove(line.substring(Math.max(0, line.indexOf(REQUEST_ID_PREFIX))));
                } else if (line.equals(boundary) || line.endsWith("> " + boundary)) { // the boundary may also follow a shell prompt
                    break;
                } else if (line.startsWith(REQUEST_ID_PREFIX)) {
                    // A boundary line for another request means the output is out of step with the
                    // commands sent.
                    throw new IllegalStateException(
                            "Unexpected boundary: '" + line + "', expected '" + boundary + "'");
                } else if (ignoredMessages.contains(line)) {
                    Logger.debug("Ignored line '" + line + "'.");

                } else {
                    // Each kept line is stored with its "\n" restored, so non-empty output always
                    // ends with a newline.
                    String text = line + "\n";
                    if (result == null) {
                        result = new StringBuilder(text);
                    } else {
                        result.append(text);
                    }
                    // The consumer gets each line as soon as it is read, before the command
                    // finishes.
                    if (consumer != null)
                        consumer.accept(text);
                }
            } catch (IOException ex) {
                // A read error is logged and retried after 100 ms; it does not end the loop.
                pauseBetweenReads(100);
                Logger.warn(ex, "Encountered exception reading shell output.");
            } 
        }
        // Null tells the consumer that no more output follows for this command.
        if (consumer != null)
            consumer.accept(null);
        Duration duration = Duration.ofMillis(System.currentTimeMillis() - startTime);
        // The duration counts from the start of the read loop, including waits; `status` is the
        // session's current shell status.
        return new ShellOutput(result == null ? "" : result.toString(), duration, status);
    }

}
