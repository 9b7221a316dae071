/*
 * Drives an external MongoDB shell process as a command channel. start() resolves the target
 * servers, can write a temporary decrypted client key, launches the process, authenticates, loads
 * an rc file and a bundled utility script, and hands the rest of the setup to the subclass through
 * configureShell. Each command is written to the process followed by a quoted request id on its
 * own line, while a task on the process executor runs the abstract runCommand with that same id.
 * shellLock serializes the writes and reads on the process, and statusLock guards the status and
 * completion environment that refreshState replaces after commands once the utilities are loaded.
 * executeSafely is the public entry point: it wraps executeInternal with a busy flag and error
 * reporting.
 */
package t3.utils.shell;

import com.google.common.base.Joiner;
import com.google.common.base.Strings;
import com.google.common.io.Resources;
import com.mongodb.ServerAddress;

import java.io.IOException;
import java.io.PrintWriter;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.cert.CertificateException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.math3.util.Pair;
import org.apache.commons.text.StringEscapeUtils;
import org.bson.Document;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;
import org.pmw.tinylog.Logger;

import t3.exec.ProcessCommand;
import t3.exec.ProcessConnector;
import t3.utils.Diagnostics;
import t3.utils.CompletionDef;
import t3.utils.ErrorHandler;
import t3.utils.OsUtils;
import t3.utils.SecureFiles;
import t3.utils.OperationFailedException;
import t3.utils.auth.credential.UsernameCredential;
import t3.utils.connman.AuthMechanism;
import t3.utils.connman.ConnectionInfo;
import t3.utils.connman.ConnectionOptions;
import t3.utils.connman.ProgressMonitor;
import t3.utils.connman.ReadPreferenceMode;
import t3.utils.document.DocumentModel;
import t3.utils.document.DocumentNode;
import t3.utils.document.DocumentObject;
import t3.utils.gui.dialog.ChoiceDialog;
import t3.utils.json.JsonParseException;
import t3.utils.shell.DocumentBuilder;
import t3.utils.ssh.SshException;
import t3.utils.ssh.SshTunnel;

public abstract class MongoShell {
    
    /**
     * Passed to Files.createTempFile as prefix and suffix of the decrypted client key file that
     * createTempKeyFile writes.
     */
    public static final String TEMP_KEY_PREFIX = "s3t-";
    public static final String KEY_SUFFIX = ".key";
    
    /**
     * Shared by every instance; each constructor takes the next value, so instances get ids 0, 1,
     * 2 and so on, and refreshState stamps that id into every ShellStatus it builds.
     */
    private static final AtomicInteger idCounter = new AtomicInteger(0);
    
    /** Pause between sending a command and sending its request id. */
    protected static final long PAUSE_MS = 10L;
    
    private final int instanceId;
    protected ProcessCommand process;
    protected List<SshTunnel> tunnels;
    protected ShellOutput startupResult;
    /**
     * Set by executeSafely for the length of one call; a second call made while it is set gets
     * "Busy" output instead of running its command.
     */
    private boolean busy;
    /**
     * Volatile because stop() can be reached from a process termination listener; executeInternal
     * skips the state refresh once it is false.
     */
    protected volatile boolean running;
    /**
     * Set by initializeShell; until then executeInternal never calls refreshState.
     */
    private boolean initialized;
    /**
     * Becomes true in start() once the utility script has been sent; it gates both the redirect
     * settings and the state refresh in executeInternal.
     */
    protected boolean redirectQueries;
    /**
     * Text the utility script receives as __t3_query_redirect_not_available_message; null or blank
     * means no message is set.
     */
    private String redirectMessage;
    protected ShellStatus status;
    /**
     * Maps each key to its list of CompletionDef; parseEnvironment builds a new map and swaps it
     * in under statusLock.
     */
    private Map environment;
    /**
     * While true, checkConnectionChange stores null instead of the host or user change message.
     */
    private boolean suppressRedirectMessage = false;
    protected final ConnectionInfo connection;
    protected final String initialDatabase;
    protected final Runnable onExit;
    protected final ProcessConnector connector;
    protected final Supplier serverSupplier; // supplies a t3.utils.connman.model.ServerEndpoint
    private final t3.utils.y.g.b.ShellParser parser;
    /**
     * Guards status and environment, which refreshState and parseEnvironment replace and the
     * getters read.
     */
    private final Object statusLock = new Object();
    /**
     * Held for the whole send-and-read exchange of a command; it is reentrant, so nested calls
     * from executeInternal into sendRedirectSettings and refreshState do not block themselves.
     */
    private final Object shellLock = new Object();
    /**
     * Fixed once per class load from one random UUID, so every id made by newRequestId shares it
     * and differs only in the appended UUID.
     */
    protected static final String REQUEST_ID_PREFIX = "3T@" + UUID.randomUUID();
    /** Request ids of cancelled commands whose output has not been read yet, oldest first. */
    protected final Queue<String> cancelledRequestIds = new ConcurrentLinkedQueue<>();
    protected boolean initStarted = false;
    
    protected MongoShell(ConnectionInfo connection, String initialDatabase, Runnable onExit, ProcessConnector connector, Supplier serverSupplier) {
        this.instanceId = idCounter.getAndIncrement();
        this.connection = connection;
        this.initialDatabase = initialDatabase;
        this.onExit = onExit;
        this.connector = connector;
        this.serverSupplier = serverSupplier;
        
        this.startupResult = null;
        // Starts empty, and parseEnvironment only ever replaces it with a new map, so
        // getEnvironment never returns null.
        this.environment = new HashMap<String, List<CompletionDef>>();
        this.parser = new t3.utils.y.g.b.ShellParser();
    }

    public ShellStatus getStatus() {
        synchronized (statusLock) {
            return status;
        }
    }
    
    public ConnectionInfo getConnection() {
        return this.connection;
    }

    public t3.utils.connman.monitor.ServerMonitor getServerMonitor() {
        return connector.getServerMonitor();
    }

    public boolean isInteractive() {
        return initStarted;
    }
    
    public Optional getTunnelAddresses() {
        // An empty Optional means the shell runs without SSH tunnels or that closeTunnels has
        // already run.
        if (tunnels == null || tunnels.isEmpty()) {
            return Optional.empty();
        } else {
            return Optional.of(tunnels.stream().collect(Collectors.toMap(fs -> String.format("%s:%s", fs.getLocalHost(), fs.getLocalPort()), 
                    fs -> String.format("%s:%s", fs.getRemoteHost(), fs.getRemotePort()))));
        }
    }

    public boolean isRunning() {
        return running;
    }
    
    public ShellOutput getStartupResult() { 
        return startupResult; 
    }
    
    private ShellOutput runScript(String script, boolean redirectQueries) { // Run an internal script thru execute() method. 
        // Goes through executeSafely with no output consumer, cancel check or error handler, so a
        // failure shows only as "Query execution failed" output.
        return execute(new ShellCommand(script, 0, redirectQueries, true, false));
    }

    protected ShellOutput execute(ShellCommand command) {
         return executeSafely(command, null, null, null);
    }

    private String dbSelectScript(String database) {
        // escapeEcmaScript keeps the name a single double-quoted JavaScript literal: a name
        // written a"b is sent as a\"b.
        return String.format("db = db.getSiblingDB(\"%s\")", StringEscapeUtils.escapeEcmaScript(database));
    }
    
    public ShellOutput useDatabase(String database, boolean redirectQueries) { // Sets the current database on the shell.
        return runScript(dbSelectScript(database), redirectQueries);
    }

    /**
     * Indicates whether no message about unavailable query redirection is set.
     */
    public boolean hasNoRedirectMessage() {
        return StringUtils.isBlank(redirectMessage);
    }
    
    public Map getEnvironment() {
        synchronized (statusLock) {
            return environment;
        }
    } 

    /**
     * Receives the request id that sendCommand writes after the command; the consumer and the
     * cancel check may both be null, as with runScript.
     */
    protected abstract ShellOutput runCommand(final String requestId, Consumer consumeOutputLine, BooleanSupplier isCancelled);
    
    private String newRequestId() {
        // Yields "3T@<uuid>@<uuid>", the first UUID from REQUEST_ID_PREFIX and the second new on
        // each call.
        return REQUEST_ID_PREFIX + "@" + UUID.randomUUID();
    }

    private String quoteJs(String s) {
        return "\"" + StringEscapeUtils.escapeEcmaScript(s) + "\"";
    }

    private String sendCommand(String requestId, String command) { 
        // the command is followed by its quoted request id
        PrintWriter writer = process.getWriter();
        // The command and its id are flushed as two separate writes, with the PAUSE_MS sleep
        // between them.
        writer.println(command);
        writer.flush();

        try {
            Thread.sleep(PAUSE_MS);
        } catch (InterruptedException e) {
            // The interrupt flag is restored, yet the id line below is still sent, so the command
            // is not left without its id.
            Thread.currentThread().interrupt();
        }

        writer.println(quoteJs(requestId));
        writer.flush();
        return requestId;
    }

    protected String redirectQueriesScript() {
        return "__t3_redirect_queries = true;\n"; 
    }

    /**
     * Builds a script that sets the redirect flag and message; when redirectQueries is false the
     * script stays empty and nothing is sent, so no false value ever reaches the shell.
     */
    private void sendRedirectSettings(boolean redirectQueries, Consumer consumeOutputLine, BooleanSupplier isCancelled) {
        synchronized (shellLock) {
            StringBuilder script = new StringBuilder();
            if (redirectQueries) {
                script.append(redirectQueriesScript());
                // trimToEmpty turns a null message into "", so the shell variable is always
                // assigned a string literal.
                String redirectMessage = StringUtils.trimToEmpty(this.redirectMessage);
                script.append("__t3_query_redirect_not_available_message = \"").append(StringEscapeUtils.escapeEcmaScript(redirectMessage)).append("\";\n");
            }
            
            if (script.length() > 0) {
                // The argument is evaluated first, so the script and its id are written before
                // runCommand starts reading; executeInternal instead submits the reader before it
                // sends.
                runCommand(sendCommand(newRequestId(), script.toString()), consumeOutputLine, isCancelled);
            }
        }
    }

    /**
     * Expects each value to be a list of string lists of the form [name, scope] or [name, scope,
     * completion]; for {"db": [["help", "global"]]} the missing third item makes
     * CompletionDef("help", "global", ""). A value that is not a list throws ClassCastException,
     * and an entry with fewer than two items throws IndexOutOfBoundsException.
     */
    private void parseEnvironment(Document environment) {
        if (environment == null) return;
        Map<String, List<CompletionDef>> newEnvironment = new HashMap<>();
        for (Map.Entry<String, Object> e : environment.entrySet()) {
            List<List<String>> documentList = (List<List<String>>) e.getValue();
            List<CompletionDef> completionList = new ArrayList<>();
            for (List<String> completionInfo : documentList) {
                String name = completionInfo.get(0);
                String scope = completionInfo.get(1);
                String completion = "";
                if (completionInfo.size() > 2) {
                    completion = completionInfo.get(2);
                }

                completionList.add(new CompletionDef(name, scope, completion));
            }
            newEnvironment.put(e.getKey(), completionList);
        }

        // The complete map is built before it is swapped in, so getEnvironment returns either the
        // old map or the new one, never a half-filled one.
        synchronized (statusLock) {
            this.environment = newEnvironment;
        }
    }

    /**
     * Returns null when the parser rejects the text; the text is logged along with the exception.
     */
    protected DocumentNode parseDocument(String extractJson) {
        DocumentNode doc = null;
        try {
            doc = parser.parse(extractJson, false);
        } catch (JsonParseException e) {
            Logger.error(e, "Unable to parse '" + extractJson + "'.");
        }
        return doc;
    }

    /**
     * Calls the utility function __t3_getState with the three flags, for example
     * "__t3_getState(true, false, true)", then reads the status, environment and redirect fields
     * of the JSON it prints. Returns the redirected query info, or null when cancelled, when no
     * JSON can be parsed, or when no redirect was requested or returned.
     */
    private ShellQueryInfo refreshState(boolean refreshStatus, boolean refreshEnvironment, boolean refreshRedirect, Consumer consumeOutputLine, BooleanSupplier isCancelled) throws ShellExecutionException, OperationFailedException {
        long start = System.currentTimeMillis();
        String getStateExpression = "__t3_getState(" + refreshStatus + ", " + refreshEnvironment + ", " + refreshRedirect + ")\n";
        ShellOutput output;
        synchronized (shellLock) {
            output = runCommand(sendCommand(newRequestId(), getStateExpression), consumeOutputLine, isCancelled);
        }

        // A cancelled refresh leaves status and environment as they were.
        if (isCancelled != null && isCancelled.getAsBoolean()) {
            return null;
        }
        
        // Only the text between the first "{" and the last "}" is parsed, so lines printed before
        // or after the JSON are ignored.
        DocumentNode doc = parseDocument(extractJson(output.getText()));
        if (doc == null) return null; 

        ShellQueryInfo redirectedQuery = null;
        if (refreshStatus) {
            DocumentModel statusDoc = doc.getField("status");
            synchronized (statusLock) {
                // Every field of the status object is cast straight to its Java type, so the
                // script's output has to supply each one with that type.
                this.status = new ShellStatus(instanceId,
                        (Boolean) statusDoc.getField("statusOk").getValue(),
                        (String) statusDoc.getField("host").getValue(),
                        (String) statusDoc.getField("db").getValue(),
                        (String) statusDoc.getField("users").getValue(),
                        (String) statusDoc.getField("prompt").getValue(),
                        ReadPreferenceMode.fromString((String) statusDoc.getField("readPrefMode").getValue()),
                        (String) statusDoc.getField("readPrefTagSets").getValue()
                        );
            }
        }

        if (refreshEnvironment) {
            DocumentModel environment = doc.getField("environment");
            if (environment instanceof DocumentObject) {
                parseEnvironment(DocumentBuilder.toDocument((DocumentObject) environment));
            }
        }

        if (refreshRedirect) {
            DocumentModel queryInfo = doc.getField("redirect");
            if (queryInfo instanceof DocumentObject) {
                redirectedQuery = ShellQueryInfo.fromDocument(DocumentBuilder.toDocument((DocumentObject) queryInfo));
            }
        }

        long end = System.currentTimeMillis();
        Logger.info("Update of shell state took " + (end - start) + "ms");
        return redirectedQuery;
    }
    
    /**
     * Takes the first "{" through the last "}" inclusive: "x { a: 1 } y" gives "{ a: 1 }", while
     * "}{" gives open 1 and close 0 and therefore null.
     */
    protected String extractJson(String originalText) {
        if (originalText == null) return null;
        int open = originalText.indexOf("{");
        int close = originalText.lastIndexOf("}");
        if (open >= 0 && close > open && close < originalText.length()) {
            return originalText.substring(open, close + 1);
        }
        return null;
    }
    
    protected String loadRcFileScript(String rcFilePath) {
        // The path is placed unescaped three times inside double-quoted JavaScript strings, so
        // callers must escape it first, as loadRcFile does.
        return String.format("if(load(\"%s\")) {print(\"Loaded rc file: '%s'\")} else {print(\"Failed to load rc file: '%s'\")}\n", rcFilePath, rcFilePath, rcFilePath);
    }
    
    /**
     * Order under shellLock: redirect settings, then the reader task is submitted, then the
     * command is sent, so runCommand is already running when output arrives; after the result is
     * in, status, environment and redirect info may be refreshed.
     */
    private ShellOutput executeInternal(final ShellCommand command, Consumer consumeOutputLine, BooleanSupplier isCancelled) throws ShellExecutionException, OperationFailedException {
        Logger.debug("Executing '" + command + "'");
        long start = System.currentTimeMillis();
        Consumer discardOutput = (output) -> {
        };

        synchronized (shellLock) {
            boolean shouldRedirectQuery = command.isRedirectQueries();
            // The field says whether the utilities are loaded, while shouldRedirectQuery is the
            // command's own request; settings are sent only when the utilities exist.
            if (redirectQueries) {
                sendRedirectSettings(shouldRedirectQuery, discardOutput, isCancelled);
            }

            String requestId = newRequestId();
            Future<ShellOutput> pendingOutput = process.getExecutor().submit(() -> runCommand(requestId, consumeOutputLine, isCancelled));
            sendCommand(requestId, command.getCommand());

            ShellOutput result;
            try {
                // An interrupt (its flag kept) or a failure in the reader gives empty output with
                // the last known status.
                result = pendingOutput.get();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                // status is null until the first successful refreshState, so early failures can
                // carry a null status.
                result = new ShellOutput("", status);
            } catch (ExecutionException e) {
                Logger.error(e.getCause());
                result = new ShellOutput("", status);
            }

            long executeTime = System.currentTimeMillis();
            Logger.info("Execution took " + (executeTime - start) + "ms");

            // Before the utility script is loaded, or after stop(), the raw result is returned
            // without querying __t3_getState.
            if (!running || !redirectQueries) {
                return result;
            }

            if (isCancelled != null && isCancelled.getAsBoolean()) {
                return new ShellOutput("Cancelled", status);
            }

            // refresh shell utils
            boolean refreshStatus = command.isFetchShellStatus();
            boolean refreshEnvironment = command.isFetchShellEnvironment();

            // Nothing is refreshed unless initializeShell has run and the command asks for
            // redirection, status or environment.
            if (initialized && (shouldRedirectQuery || refreshStatus || refreshEnvironment)) {
                ShellQueryInfo redirectedQuery = refreshState(refreshStatus, refreshEnvironment, shouldRedirectQuery, discardOutput, isCancelled);
                String text = result.getText();
                Duration duration = result.getDuration();
                // Keeps the reader's text and duration but attaches the status just refreshed and
                // any redirected query info.
                result = new ShellOutput(text, duration, status, redirectedQuery);
            }
            return result;
        }
    }
    
    private void setRedirectMessage(String redirectMessage) {
        synchronized (shellLock) {
            this.redirectMessage = redirectMessage;
        }
    }

    /**
     * Runs after each command once startup has finished, so a change of host or user since startup
     * sets or clears the redirect message sent with the next command.
     */
    private void checkConnectionChange() {
        String redirectMessage = getConnectionChangeMessage();
        if (suppressRedirectMessage) {
            setRedirectMessage(null);
        } else {
            setRedirectMessage(redirectMessage); 
        }
    }

    /**
     * Outcomes: the command's output; "Busy" if another call is still running; or "Query execution
     * failed" after any exception, which is also handed to errorHandler when one is given. The
     * finally block clears busy on every path except the "Busy" return, where an early exit would
     * otherwise clear the flag held by the running call.
     */
    public ShellOutput executeSafely(ShellCommand command, Consumer consumeOutputLine, BooleanSupplier isCancelled, ErrorHandler errorHandler) {
        try {
            if (busy) {
                return new ShellOutput("Busy", status);
            }

            busy = true;
            ShellOutput shellResult = executeInternal(command, consumeOutputLine, isCancelled);
            // startupResult is set only at the end of start(), so commands run during startup skip
            // this check.
            if (startupResult != null) checkConnectionChange();
            busy = false;
            return shellResult;

        } catch (Exception e) {
            if (errorHandler != null) {
                errorHandler.accept("Error Executing Shell Command", "Encountered an error when executing shell command:", e);
            }

        } finally {
            busy = false;
        }

        return new ShellOutput("Query execution failed", status);
    }

    /**
     * Expects startupResult and the current status to be set. The host is compared first, so for a
     * startup host "a:27017" and a current host "b:27017" the result is "MongoDB host changed from
     * ('a:27017') to ('b:27017')." even if the user also changed; null means neither changed.
     */
    public String getConnectionChangeMessage() {
        ShellStatus currentShellStatus = getStatus();
        ShellStatus originalShellStatus = startupResult.getShellStatus();
        String currentHost = currentShellStatus.getHost();
        String originalHost = originalShellStatus.getHost();
        if (!originalHost.equals(currentHost)) {
            return "MongoDB host changed from ('" + originalHost + "') to ('" + currentHost + "').";
        }

        String currentUser = currentShellStatus.getUser();
        if (StringUtils.isBlank(currentUser)) {
            currentUser = "<none>";
        }

        String originalUser = "<none>";
        if (connection.getCredential() instanceof UsernameCredential) {
            originalUser = connection.getCredential().getName();
        }
        if (!originalUser.equals(currentUser)) {
            return "MongoDB user changed from ('" + originalUser + "') to ('" + currentUser + "').";
        }   
        
        return null;
    }

    public boolean hasCredentials() {
        return this.connection.getCredential() != null;
    }

    protected void closeTunnels() {
        if (this.tunnels != null) {
            // A failure closing one tunnel is logged and the others are still closed.
            this.tunnels.forEach(t -> {
                try {
                    t.close();
                } catch (IOException ioe) {
                    Logger.warn(ioe);
                }
            });

            this.tunnels.clear();
            // Set to null so getTunnelAddresses reports no tunnels after shutdown.
            this.tunnels = null;
        }
    }

    /** @param sendJavascriptExit whether to let the process exit instead of destroying it. */
    public void stop(boolean sendJavascriptExit) {
        // running is cleared before the process is touched, so the stop(false) call from the
        // termination listener that start() registers returns at once after an explicit stop.
        if (!running) return;
        running = false;

        if (sendJavascriptExit) {
            process.exit();
        } else {
            process.destroy();
        }

        closeTunnels();
    }

    public void suppressRedirectMessages() {
        suppressRedirectMessage = true;
        setRedirectMessage(null);
    }

    public void restoreRedirectMessage(String redirectMessage) {
        suppressRedirectMessage = false;
        setRedirectMessage(redirectMessage);
    }

    public ShellOutput runRaw(String script) {
        return runScript(script, false);
    }

    /**
     * initialized is set before the command runs so that this command can already fetch status and
     * environment through refreshState.
     */
    protected void initializeShell(ShellStartupSink startupSink, ProgressMonitor monitor) {
        final String initializingShell = "Initializing shell";
        monitor.beginSubTask(initializingShell);
        initialized = true;
        startupSink.appendOutput(execute(new ShellCommand("", true, true)));
        monitor.endTask(initializingShell, true, false);
    }

    protected void pauseBetweenReads(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // The interrupt is logged and the flag is not restored.
            Logger.debug(e, "Interrupted during inter read pause.");
        }
    }

    public void start(ProgressMonitor progressNotifier) throws Exception {
        // Throws before any process is launched if no server address can be found.
        List servers = resolveServerAddresses();
        final String startingShell = "Starting shell";
        progressNotifier.beginTask(startingShell);
        
        Logger.debug("Starting MongoShellImpl to {0}", StringUtils.join(servers, ","));
        ConnectionOptions options = new ConnectionOptions(connection.getOptions());
        // A temporary key file is only needed for X.509 authentication with an encrypted client
        // key; createTempKeyFile also rewrites options to point at the decrypted file.
        boolean keyFileNeeded = usesEncryptedClientKey();
        KeyFileCleaner keyFileCleaner = null;
        if (keyFileNeeded) {
            keyFileCleaner = createTempKeyFile(options);
        }
        
        process = createShellProcess(options, servers, keyFileCleaner);
        
        // Blocks until the process prints something or five seconds pass, then deletes the
        // decrypted key file.
        waitForInput(keyFileNeeded, keyFileCleaner);
        
        progressNotifier.endTask(startingShell, true, false);

        // running is set before the output readers start and the listeners are added; the first
        // listener stops the shell when the process ends, the second runs the caller's onExit.
        running = true;
        process.startOutputReaders();
        process.addTerminationListener(() -> stop(false));
        process.addTerminationListener(onExit);
        
        ShellStartupSink startupSink = new ShellStartupSink();
        // When shell authentication is enabled, a failed login ends startup early with the failure
        // output as startupResult; when OIDC device flow is used instead, the login output is
        // collected before anything else runs.
        if (ShellAuthenticator.appliesTo(options) && options.getShellAuthentication().isEnabled()) {
            if (this instanceof MongoshConnection) {
                if (!verifyServerOk(progressNotifier, (MongoshConnection)this, options, startupSink, startingShell)) {
                    startupResult = startupSink.getResult();
                    return;
                }   
            }
        } else if (ShellAuthenticator.appliesTo(options) && options.isOidcDeviceFlow() && this instanceof MongoshConnection) {
            // mongosh logs in as it starts; the code of its device-code login is shown while the first command waits.
            startupSink.appendOutput(new ShellAuthenticator((MongoshConnection) this).awaitLogin(options));
        }

        String rcPath = options.getRcFilePath();
        if (options.isLoadRcFile() && !Strings.isNullOrEmpty(rcPath)) {
            loadRcFile(progressNotifier, rcPath, startupSink);
        }       
        final String installingShellUtilities = "Loading " + Diagnostics.getProductName() + " shell extensions";
        progressNotifier.beginTask(installingShellUtilities);
        String loadShellUtilsScript = loadShellUtilsScript();
        if (loadShellUtilsScript != null) {
            
            startupSink.appendOutput(runRaw(loadShellUtilsScript));
            // If the resource cannot be loaded this stays false, so executeInternal never
            // refreshes state and the status check below fails.
            redirectQueries = true; // shell utilities are loaded, so queries can be redirected
        }

        initializeSubclass();
        progressNotifier.endTask(installingShellUtilities, true, false);

        configureShell(connection, initialDatabase, servers, startupSink, progressNotifier);

        startupResult = startupSink.getResult();
        // A null status means no __t3_getState call ever succeeded, for instance when the
        // executable is not a working MongoDB shell or the utility script was not loaded.
        if (startupResult.getShellStatus() == null) {
            throw new Exception("Could not get status from the shell process.\n"
                    + "Please check that the configured executable is a valid MongoDB Shell.\n\n"
                    + "The shell printed the following output during its startup which might help you diagnose the issue:\n\n"
                    + startupResult.getText());
        }
    }

    private void loadRcFile(ProgressMonitor progressNotifier, String rcPath, ShellStartupSink startupSink) {
        final String loadingMongoRc = "Loading mongorc.js file: " + rcPath;
        progressNotifier.beginTask(loadingMongoRc);
        Logger.debug("Loading mongorc.js file: {0}", rcPath);
        // The path is escaped here because loadRcFileScript inserts it verbatim into JavaScript
        // string literals.
        String loadRcScript = loadRcFileScript(StringEscapeUtils.escapeEcmaScript(rcPath));
        startupSink.appendOutput(execute(new ShellCommand(loadRcScript, true)));
        progressNotifier.endTask(loadingMongoRc, true, false);
    }

    private boolean verifyServerOk(ProgressMonitor progressNotifier, MongoshConnection connection, ConnectionOptions options, ShellStartupSink startupSink, String startingShell) {
        ShellOutput result = new ShellAuthenticator(connection).authenticate(options);
        // Login counts as successful only if the output ends exactly with "{ ok: 1 }" and a
        // newline.
        boolean loggedIn = result.getText().endsWith("{ ok: 1 }\n");
        
        if (!loggedIn) {
            startupSink.appendOutput(result);
            progressNotifier.endTask(startingShell, loggedIn, false);
            // Even after a failed login the shell is initialized so the startup output can include
            // its state, and then "exit" is sent to end the process.
            initializeShell(startupSink, progressNotifier);
            runRaw("exit");
            return false;
        }
        return true;
    }

    /**
     * Polls standard output every 50 ms, at most 5000 ms in total, so at most 100 sleeps; the key
     * file is deleted once output appears or the time runs out, whichever comes first.
     */
    private void waitForInput(boolean keyFileNeeded, KeyFileCleaner keyFileCleaner) throws IOException, InterruptedException {
        if (keyFileNeeded) {
            // Give the process a chance to read the decrypted key, then delete it to prevent unencrypted info from hanging around on the disk
            int waitMaxMs = 5000;
            int waitPeriod = 50;
            int totalWaitMs = 0;
            while (process.getInputStream().available() == 0 && totalWaitMs < waitMaxMs) {
                totalWaitMs += waitPeriod;
                Thread.sleep(waitPeriod);
            }
            // keyFileCleaner is non-null here because start() creates it whenever
            // keyFileNeeded is true.
            keyFileCleaner.close();
        }
    }

    protected boolean usesEncryptedClientKey() {
        return AuthMechanism.X509.equals(connection.getOptions().getAuthMechanism()) && connection.getOptions().isClientKeyEncrypted();
    }

    /**
     * An endpoint from serverSupplier takes precedence as the only address; otherwise every server
     * configured on the connection is used, and an empty result throws.
     */
    private List resolveServerAddresses() throws Exception {         
        List result  = null;
                                    
        if (serverSupplier != null) {
            t3.utils.connman.model.ServerEndpoint server = (t3.utils.connman.model.ServerEndpoint) serverSupplier.get();
            
            if (server != null) {
                ServerAddress targetServer = new ServerAddress(server.getHost(), server.getPort());
                result = Collections.singletonList(targetServer);
            }
        }
        
        if (result == null) {
            result = connection.getServers().stream().map(sa -> new ServerAddress(sa.getHost(), sa.getPort()))
                    .collect(Collectors.toList());
        }
        
        if (result.isEmpty()) {
            throw new Exception("No server found");
        }
        return result;
    }

    private ProcessCommand createShellProcess(ConnectionOptions options, List<ServerAddress> servers, KeyFileCleaner keyFileCleaner) throws Exception {
        try {
            if (this instanceof MongoshConnection) {
                MongoshConnection mongosh = (MongoshConnection) this;
                // mongosh reads the client key only when it connects at its start, and the key file is deleted then.
                if (ShellAuthenticator.appliesTo(options) || usesEncryptedClientKey()) {
                    String address = "mongodb://" + 
                                     servers.stream().map(EditTarget::toHostPort).collect(Collectors.joining(",")) + 
                                     mongosh.formatUriOptions(mongosh.buildUriOptions(options, servers.size() > 1));
                    
                    return connector.startShellWithUri(options, mongosh.oidcFlowArguments(options), address);
                }
            }
            return connector.startShell(options);
        } catch (IOException e) {
            // The temporary key file is removed before the IOException is replaced by the start
            // failure message.
            if (keyFileCleaner != null) {
                keyFileCleaner.close();
            }
            throw new Exception(startFailureMessage());
        }
    }

    protected abstract void initializeSubclass();
    protected abstract void configureShell(ConnectionInfo connection, String initialDatabase, List servers, ShellStartupSink result, ProgressMonitor progress) throws SshException;
    protected abstract String getShellUtilsResourcePath();
    protected abstract String getShellExecutableName();
    
    /**
     * Returns null when the resource is missing, which getResource reports as
     * IllegalArgumentException, or cannot be read; start() then leaves query redirection off.
     */
    private String loadShellUtilsScript() {

        String shellUtilsScript = null;
        try {
            shellUtilsScript = Resources.toString(Resources.getResource(getShellUtilsResourcePath()), StandardCharsets.UTF_8);

        } catch (IOException | IllegalArgumentException e) {
            Logger.error(e, "Unable to load mega shell utils.");
        }

        return shellUtilsScript;
    }

    /**
     * Order: the user must confirm, otherwise it throws; the passphrase is revealed, a temp file
     * is opened with SYNC, the keys and certificates are decrypted and written as PEM, and the
     * options are switched to that file. The returned cleaner keeps the channel open until it
     * runs, then overwrites the contents through SecureFiles, closes the channel and deletes the
     * file.
     */
    protected KeyFileCleaner createTempKeyFile(ConnectionOptions info) throws Exception {
        confirmKeyDecryption();
        final char[] passphrase = info.getClientKeyPassphrase().reveal().toCharArray();
        Path keyPath = Files.createTempFile(TEMP_KEY_PREFIX, KEY_SUFFIX);
        final FileChannel fileChannel = FileChannel.open(keyPath, 
                StandardOpenOption.READ,
                StandardOpenOption.WRITE,
                StandardOpenOption.TRUNCATE_EXISTING,
                StandardOpenOption.SYNC);
        
        final String contents;
        try {
            Pair<List, List> keysAndCerts = t3.utils.cert.CertificateUtils.readKeysAndCertificates(info.getClientCertificate(), passphrase);
            contents = t3.utils.cert.CertificateUtils.toPem(keysAndCerts.getFirst(), keysAndCerts.getSecond());
        } catch (CertificateException e) {
            // On a decryption failure the file is closed and deleted before throwing, so no empty
            // key file is left behind.
            fileChannel.close();
            Files.delete(keyPath);
            throw new Exception("Unable to decrypt client certificate");
        }
        final ByteBuffer byteBuffer = ByteBuffer.wrap(contents.getBytes());
        fileChannel.write(byteBuffer);

        // The passphrase is cleared and the key file path set so the process is started with the
        // decrypted copy rather than the encrypted key.
        info.setClientKeyPassphrase((char[])null, false);
        info.setClientKeyFile(keyPath.toString());
        
        return () -> {
            SecureFiles.overwrite(fileChannel);
            fileChannel.close();
            Files.delete(keyPath);
        };
    }

    private String encryptedKeyWarningText() {
        return "The private key of the client certificate you have chosen is encrypted using a passphrase. "
                + "To start IntelliShell with an encrypted private key, a temporary file must be created containing the "
                + "decrypted private key to pass to the MongoDB Shell. "
                + "After starting IntelliShell, " + Diagnostics.getProductName() + " will immediately overwrite and erase the file.\n\n"
                + "Depending on the type of disk however, this may still leave traces of your decrypted private key "
                + "on disk, even after overwriting and erasing the file.\n\n"
                + "Do you want " + Diagnostics.getProductName() + " to create a temporary decrypted client certificate to start IntelliShell?";
    }

    /**
     * Shows the command line of the current process, or the configured default executable when no
     * process exists yet, as in a failed first start; it then points to the global preferences or
     * to the connection's own settings, whichever the connection uses.
     */
    protected String startFailureMessage() {
        return "Warning: " + Diagnostics.getProductName() + " was unable to start the MongoDB Shell executable.\n\n"
                + "This is an executable called '" + getShellExecutableName() + "' on Mac and Linux systems "
                + "or \n'" + getShellExecutableName() + ".exe' on Windows systems.\n\n"
                + "Attempted to execute:\n" + (process != null ? Joiner.on(' ').join(process.getCommandLine()) : ProcessConnector.getShellExecutable()) + "\n\n"
                + "Please review the settings on the 'IntelliShell' page in the "
                + (connection.getOptions().usesGlobalShellSettings() ?
                "'Preferences...' dialog,\nwhich is accessible from the "
                + (OsUtils.isMac() ? "'" + Diagnostics.getProductName() + "' application" : "'Edit'") + " menu.\n" :
                "'Connection Settings' dialog,\nwhich is accessible from the 'Connection Manager'"
                );
    }


    protected void confirmKeyDecryption()  throws Exception {
        // A one-element array lets the UI-thread lambda hand back the chosen button.
        final int[] outcome = new int[] { -1 };
        // syncExec runs the dialog on the SWT UI thread and blocks the calling thread until the
        // user answers.
        Display.getDefault().syncExec(() -> {
            outcome[0] = ChoiceDialog.open(Display.getDefault().getActiveShell(), 
                    "Client certificate private key is passphrase encrypted", encryptedKeyWarningText(), 
                    MessageDialog.WARNING, "intellishell.decrypt_private_key", new String[] {"Yes", "Cancel"}, 0, 1); 
        });
        
        // Only button 0 ("Yes") continues; "Cancel" or any other result throws and stops the shell
        // from starting.
        if (outcome[0] != 0) {
            throw new Exception("Client certificate private key is passphrase encrypted.");
        }
    }
}
