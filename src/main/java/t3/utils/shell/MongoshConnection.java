package t3.utils.shell;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.pmw.tinylog.Logger;

import com.mongodb.ServerAddress;
import com.mongodb.WriteConcern;

import t3.exec.ProcessConnector;
import t3.utils.connman.AuthMechanism;
import t3.utils.connman.ConnectionInfo;
import t3.utils.connman.ConnectionOptions;
import t3.utils.connman.ProgressMonitor;
import t3.utils.ssh.SshTunnelException;

/**
 * Session for the "mongosh" executable. It connects with <code>connect(uri)</code>, or at the process start for
 * a login inside the shell, then authenticates through shell commands as {@link MongoShellSession} does.
 */
public class MongoshConnection extends MongoShell {

	private Consumer<String> promptListener;
	private Consumer<Object> closeListener;

	public MongoshConnection(ConnectionInfo connectionInfo, String initialDatabase, Runnable onExit,
			ProcessConnector connector, Supplier serverSupplier) {
		super(connectionInfo, initialDatabase, onExit, connector, serverSupplier);
	}

	/** Told of each line of output, e.g. to find the code of a login prompt. */
	public void setPromptListener(Consumer promptListener) {
		this.promptListener = promptListener;
	}

	/** Told when a command has ended. */
	public void setCloseListener(Consumer closeListener) {
		this.closeListener = closeListener;
	}

	@Override
	protected String getShellExecutableName() {
		return "mongosh";
	}

	@Override
	protected String getShellUtilsResourcePath() {
		return "mega_shell_utils.js";
	}

	/** mongosh answers db.auth with its own reply, not with the legacy shell's 1 or 0. */
	@Override
	protected void initializeSubclass() {
		runRaw("__t3_legacy = false");
	}

	/** The options of the connection string: replica set, authentication, TLS, read preference and write concern. */
	public Map<String, String> buildUriOptions(ConnectionOptions options, boolean multiHost) {
		Map<String, String> uriOptions = new LinkedHashMap<>();
		if (multiHost && StringUtils.isNotBlank(options.getReplicaSetName())) {
			uriOptions.put("replicaSet", options.getReplicaSetName());
		} else if (!multiHost) {
			uriOptions.put("directConnection", "true");
		}
		if (options.getAuthMechanism() == AuthMechanism.OIDC) {
			uriOptions.put("authMechanism", "MONGODB-OIDC");
			uriOptions.put("authSource", "$external");
		} else if (options.getClientKeyFile() != null) {
			// X.509 logs in as the shell connects: a later login would read the deleted client key file again.
			uriOptions.put("authMechanism", "MONGODB-X509");
			uriOptions.put("authSource", "$external");
		}
		if (options.getSslOptions().isUseSsl() && options.getClientKeyFile() == null) {
			// X.509 has its TLS options on mongosh's command line.
			uriOptions.put("tls", "true");
			if (options.getSslOptions().getRootCaPath() != null) {
				uriOptions.put("tlsCAFile", URLEncoder.encode(options.getSslOptions().getRootCaPath(), StandardCharsets.UTF_8));
			}
			if (options.getSslOptions().isAllowInvalidHostnames()) {
				uriOptions.put("tlsAllowInvalidHostnames", "true");
			}
		}
		if (options.getReadPreference() != null && multiHost) {
			uriOptions.put("readPreference", options.getReadPreference().toUriString());
		}
		WriteConcern writeConcern = options.getWriteConcern();
		if (writeConcern != null) {
			if (writeConcern.getWObject() != null) {
				uriOptions.put("w", String.valueOf(writeConcern.getWObject()));
			}
			if (writeConcern.getWTimeout(TimeUnit.MILLISECONDS) != null) {
				uriOptions.put("wtimeoutMS", String.valueOf(writeConcern.getWTimeout(TimeUnit.MILLISECONDS)));
			}
			if (writeConcern.getJournal() != null) {
				uriOptions.put("journal", String.valueOf(writeConcern.getJournal()));
			}
		}
		return uriOptions;
	}

	/** mongosh's --oidcFlows for the login flows the connection chose; none keeps mongosh's default (browser). */
	public List<String> oidcFlowArguments(ConnectionOptions options) {
		List<String> flows = new java.util.ArrayList<>();
		if (options.isOidcBrowserFlow()) {
			flows.add("auth-code");
		}
		if (options.isOidcDeviceFlow()) {
			flows.add("device-auth");
		}
		return flows.isEmpty() ? List.of() : List.of("--oidcFlows=" + String.join(",", flows));
	}

	/** "" for no options, else "/?k=v&...", to follow the hosts of a connection string. */
	public String formatUriOptions(Map<String, String> uriOptions) {
		if (uriOptions.isEmpty()) {
			return "";
		}
		return "/?" + uriOptions.entrySet().stream().map(e -> e.getKey() + "=" + e.getValue()).collect(Collectors.joining("&"));
	}

	@Override
	protected void configureShell(ConnectionInfo connectionInfo, String initialDatabase, List servers, ShellStartupSink sink,
			ProgressMonitor progress) throws SshTunnelException {
		ConnectionOptions options = connectionInfo.getOptions();
		String database = StringUtils.isBlank(initialDatabase) ? "test" : initialDatabase;
		final String progressName = "Connecting shell to \"" + connectionInfo.getName() + "\"";
		progress.beginTask(progressName);
		if (ShellAuthenticator.appliesTo(options) || usesEncryptedClientKey()) {
			// Connected and logged in at the process start.
			useDatabase(database, false);
			progress.endTask(progressName, true, false);
			initializeShell(sink, progress);
			return;
		}
		List<ServerAddress> addresses = servers;
		if (options.isSshTunnelEnabled()) {
			closeTunnels();
			tunnels = t3.utils.ssh.SshTunnels.forConnection(options).openTunnels(addresses);
			addresses = tunnels.stream().map(t -> new ServerAddress(t.getLocalHost(), t.getLocalPort())).collect(Collectors.toList());
		}
		String uri = "mongodb://" + addresses.stream().map(EditTarget::toHostPort).collect(Collectors.joining(","))
				+ formatUriOptions(buildUriOptions(options, addresses.size() > 1));
		ShellOutput output = execute(new ShellCommand("db = connect(\"" + uri + "\").getSiblingDB(\""
				+ org.apache.commons.text.StringEscapeUtils.escapeEcmaScript(database) + "\")", false));
		boolean connected = output.getText().trim().endsWith(database);
		sink.appendOutput(output);
		progress.endTask(progressName, connected, false);
		if (connected && options.isAuthenticationRequired()) {
			String authName = "Authenticating shell";
			progress.beginTask(authName);
			String authDatabase = StringUtils.defaultIfBlank(options.getAuthenticationDatabase(), database);
			useDatabase(authDatabase, false);
			String authOutput = StringUtils.defaultString(runRaw(ShellAuthScripts.buildAuthScript(options)).getText());
			useDatabase(database, false);
			connected = authOutput.contains("ok: 1");
			progress.endTask(authName, connected, false);
			sink.appendOutput(new ShellOutput(connected ? "authenticated\n" : ShellAuthScripts.explainAuthFailure(options, authOutput.trim()), status));
		}
		initializeShell(sink, progress);
		if (!connected) {
			runRaw("exit");
		}
	}

	/**
	 * Reads the command's output up to its request id, after the rest of the output of cancelled commands. The
	 * listeners hear of each line and of the end.
	 */
	@Override
	protected ShellOutput runCommand(String requestId, Consumer consumer, BooleanSupplier isCancelled) {
		StringBuilder result = new StringBuilder();
		long startTime = System.currentTimeMillis();
		while (running) {
			try {
				if (isCancelled != null && isCancelled.getAsBoolean()) {
					// The command runs on; the next command skips its output up to its request id.
					cancelledRequestIds.add(requestId);
					break;
				}
				String line = process.getReader().ready() ? process.getReader().readLine() : null;
				if (line == null) {
					pauseBetweenReads(10);
					continue;
				}
				// Until the utilities blank the prompt, lines start with the prompts of the input read so far: "> "
				// without a connection, "test> " for a shell connected at its start (OIDC).
				line = line.replaceFirst("^(([\\w$.-]*> )|(\\.\\.\\. ))+", "");
				if (!cancelledRequestIds.isEmpty()) {
					cancelledRequestIds.remove(line);
					continue;
				}
				if (line.equals(requestId)) {
					break;
				}
				if (line.startsWith(REQUEST_ID_PREFIX)) {
					throw new IllegalStateException("Unexpected boundary: '" + line + "', expected '" + requestId + "'");
				}
				result.append(line).append('\n');
				if (consumer != null) {
					consumer.accept(line + "\n");
				}
				if (promptListener != null) {
					promptListener.accept(line);
				}
			} catch (IOException ex) {
				pauseBetweenReads(100);
				Logger.warn(ex, "Encountered exception reading shell output.");
			}
		}
		if (consumer != null) {
			consumer.accept(null);
		}
		if (closeListener != null) {
			closeListener.accept(null);
		}
		return new ShellOutput(result.toString(), Duration.ofMillis(System.currentTimeMillis() - startTime), status);
	}
}
