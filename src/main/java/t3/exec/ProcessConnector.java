package t3.exec;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import t3.utils.connman.ConnectionOptions;
import t3.utils.connman.monitor.ServerMonitor;
import t3.utils.settings.ShortcutChangeNotifier;

/**
 * Starts the MongoDB Shell (mongosh) for IntelliShell. The executable is the one the setting
 * {@value #SHELL_PATH_KEY} names, else the one that scripts/install-mongosh.sh installs into .tools/, else
 * "mongosh" on the PATH.
 */
public class ProcessConnector {

	public static final String SHELL_PATH_KEY = "intellishell.mongosh.path";
	public static final Path INSTALLED_SHELL = Paths.get(".tools", "node_modules", ".bin", "mongosh");

	private final ServerMonitor serverMonitor;

	public ProcessConnector(ServerMonitor serverMonitor) {
		this.serverMonitor = serverMonitor;
	}

	public ServerMonitor getServerMonitor() {
		return serverMonitor;
	}

	public static String getShellExecutable() {
		String configured = ShortcutChangeNotifier.getInstance().get(SHELL_PATH_KEY, "");
		if (!configured.isBlank()) {
			return configured;
		}
		return Files.isExecutable(INSTALLED_SHELL) ? INSTALLED_SHELL.toAbsolutePath().toString() : "mongosh";
	}

	/** A shell with no connection yet; the session connects it with its first commands. */
	public ProcessCommand startShell(ConnectionOptions options) throws IOException {
		List<String> args = new ArrayList<>();
		args.add("--nodb");
		return start(options, args);
	}

	/** A shell connected to the URI at its start. */
	public ProcessCommand startShellWithUri(ConnectionOptions options, List<String> extraArgs, String uri) throws IOException {
		List<String> args = new ArrayList<>(extraArgs);
		args.add(uri);
		return start(options, args);
	}

	private ProcessCommand start(ConnectionOptions options, List<String> args) throws IOException {
		List<String> commandLine = new ArrayList<>();
		commandLine.add(getShellExecutable());
		// The rc file is loaded by the session itself when the connection asks for it.
		commandLine.add("--norc");
		if (options.getClientKeyFile() != null) {
			// No banner: mongosh's first output then follows its connection, which has read the key file that is
			// deleted on that output.
			commandLine.add("--quiet");
			commandLine.add("--tls");
			commandLine.add("--tlsCertificateKeyFile");
			commandLine.add(options.getClientKeyFile());
			if (options.getSslOptions().getRootCaPath() != null) {
				commandLine.add("--tlsCAFile");
				commandLine.add(options.getSslOptions().getRootCaPath());
			}
		}
		commandLine.addAll(args);
		return new ProcessCommand(commandLine, new ProcessBuilder());
	}
}
