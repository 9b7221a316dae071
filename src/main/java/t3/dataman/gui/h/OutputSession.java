package t3.dataman.gui.h;

import t3.exec.ProcessConnector;
import t3.utils.connman.ConnectionInfo;
import t3.utils.connman.ConsoleView;
import t3.utils.connman.ProgressMonitor;
import t3.utils.shell.MongoShell;
import t3.utils.shell.MongoshConnection;
import t3.utils.shell.ShellCommand;
import t3.utils.shell.ShellOutput;

/**
 * Runs the scripts of a job's units on one shell session of a connection, started at the first script, and
 * returns their output; the console shows it as it comes.
 */
public class OutputSession {

	private ConnectionInfo connection;
	private ConsoleView console;
	private String database;
	private String shellDatabase;
	private MongoShell shell;
	private volatile boolean closed;

	public boolean isInitialized() {
		return connection != null;
	}

	public void setConnection(ConnectionInfo connection) {
		this.connection = connection;
	}

	public void setConsole(ConsoleView console) {
		this.console = console;
	}

	/**
	 * The database the next script runs in; null keeps the shell's.
	 */
	public void setDatabase(String database) {
		this.database = database;
	}

	public boolean isReady() {
		return connection != null && !closed;
	}

	/**
	 * The script's output; throws when the shell does not start or the script cannot be run.
	 */
	public synchronized String run(String script) throws Exception {
		if (shell == null) {
			MongoShell started = new MongoshConnection(connection, database, () -> {
			}, new ProcessConnector(connection.getServerMonitor()), null);
			started.start(new ProgressMonitor() {
				public void beginTask(String name) {
					print(name + "\n");
				}

				public void beginSubTask(String name) {
				}

				public void endTask(String name, boolean successful, boolean cancelled) {
				}
			});
			shell = started;
			shellDatabase = database;
			if (closed) {
				started.stop(true);
				throw new Exception("Cancelled");
			}
		} else if (database != null && !database.equals(shellDatabase)) {
			shell.useDatabase(database, false);
			shellDatabase = database;
		}
		Throwable[] failure = new Throwable[1];
		ShellOutput output = shell.executeSafely(new ShellCommand(script, 0, false, false, false),
				line -> print((String) line), () -> closed, (title, message, error) -> failure[0] = error);
		if (closed) {
			throw new Exception("Cancelled");
		}
		if (failure[0] != null) {
			throw new Exception(message(failure[0]), failure[0]);
		}
		return output.getText();
	}

	private static String message(Throwable error) {
		return error.getMessage() != null ? error.getMessage() : error.toString();
	}

	private void print(String text) {
		if (text != null && console != null) {
			console.append(text);
		}
	}

	/**
	 * Stops the shell; a script that runs ends.
	 */
	public void close() {
		closed = true;
		MongoShell running = shell;
		if (running != null) {
			running.stop(true);
		}
	}
}
