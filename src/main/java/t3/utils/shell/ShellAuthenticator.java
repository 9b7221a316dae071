/*
 * Runs authentication commands on a `MongoshConnection`. The constructor hooks an
 * `OidcPromptHandler` into the session so OIDC prompts appear while commands run.
 * `authenticateWithLock` holds `CallbackServer.PORT_LOCK`, waiting up to one minute, around
 * `runAuthentication`. That method takes the prompt-watching path when OIDC options are enabled
 * and runs a raw script otherwise. Exceptions are logged and returned as a `ShellOutput` carrying
 * the exception message and the current session status.
 */
package t3.utils.shell;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.pmw.tinylog.Logger;

import t3.common.oidc.LocalServerConfig;
import t3.common.auth.oidc.server.CallbackServer;
import t3.utils.ErrorHandler;
import t3.utils.connman.AuthMechanism;
import t3.utils.connman.ConnectionOptions;

public class ShellAuthenticator {

    private final MongoshConnection session;
    private final OidcPromptHandler promptHandler = new OidcPromptHandler();

    public ShellAuthenticator(MongoshConnection session) {
        this.session = session;
        this.session.setPromptListener(promptHandler.createPromptListener());
        this.session.setCloseListener(promptHandler.createCloser());
    }

    public static String useDatabaseCommand(String database) {
        // The name is escaped for JavaScript, so `my"db` becomes `use my\"db`.
        return "use " + org.apache.commons.text.StringEscapeUtils.escapeEcmaScript(database);
    }

    public static boolean isOidcInteractive(ConnectionOptions coi) {
        // Only OIDC with device or browser flow counts as interactive; other OIDC setups do not.
        return coi.getAuthMechanism() == AuthMechanism.OIDC && (coi.isOidcDeviceFlow() || coi.isOidcBrowserFlow());
    }

    public static boolean appliesTo(ConnectionOptions coi) {
        return coi.getAuthMechanism() == AuthMechanism.OIDC;
    }

    public ShellOutput pingServer() {
        try {
            // Shell status is fetched after the ping; the environment is not.
            return session.execute(new ShellCommand("db.runCommand(\"ping\")", true, false));
        } catch (Exception e) {
            Logger.error(e);
            return new ShellOutput(e.getMessage(), session.getStatus());
        }
    }

    public ShellOutput authenticateWithLock(ConnectionOptions coi) {
        boolean locked = false;
        try {
            // `locked` records whether a permit is held, so the catch block releases it only then.
            // It is cleared before the normal release so that release happens only once.
            if (locked = CallbackServer.PORT_LOCK.tryAcquire(1, TimeUnit.MINUTES)) {
                ShellOutput shellOutput = runAuthentication(coi);
                locked = false;
                CallbackServer.PORT_LOCK.release();
                return shellOutput;
            } else {
                // When the one-minute wait times out, the caller gets this message with the
                // configured port and no authentication is tried.
                return new ShellOutput(
                        "Unable to run authentication - port "
                                + LocalServerConfig.getInstance().getPort()
                                + " is currently locked.",
                        session.getStatus()
                );
            }
        } catch (Exception e) {
            Logger.error(e);
            ShellOutput shellOutput = new ShellOutput(e.getMessage(), session.getStatus());
            if (locked) {
                CallbackServer.PORT_LOCK.release();
            }
            return shellOutput;
        }
    }

    public ShellOutput authenticate(ConnectionOptions coi) {
        return runWithPrompt(coi, ShellAuthScripts.buildAuthScript(coi));
    }

    /** Waits for the login that mongosh makes as it starts: its prompt comes with the first command's output. */
    public ShellOutput awaitLogin(ConnectionOptions coi) {
        // An empty command is sent so that the output of the login already under way is read and
        // watched for the prompt.
        return runWithPrompt(coi, "");
    }

    private ShellOutput runWithPrompt(ConnectionOptions coi, String command) {
        try {
            // The database name, else the connection's name, is passed to the code prompt.
            promptHandler.setDatabase(coi.getDatabase() != null ? coi.getDatabase() : coi.getName());
            Consumer<String> outputCollector = promptHandler.createOutputCollector();
            BooleanSupplier cancelCheck = promptHandler.createCancelCheck();
            ErrorHandler errorLogger = promptHandler.createErrorLogger();
            // Output goes to the prompt handler's collector, the cancel check never cancels, and
            // errors are only logged.
            return session.executeSafely(new ShellCommand(command, true, false),
                    outputCollector, cancelCheck, errorLogger);
        } catch (Exception e) {
            Logger.error(e);
            return new ShellOutput(e.getMessage(), session.getStatus());
        }
    }

    private ShellOutput runAuthentication(ConnectionOptions coi) {
        // Enabled OIDC options go through the prompt-watching path; every other case runs the
        // mechanism's script directly.
        if (coi.getOidcOptions().isEnabled()) {
            return authenticate(coi);
        }
        return session.runRaw(ShellAuthScripts.buildAuthScript(coi));
    }
}
