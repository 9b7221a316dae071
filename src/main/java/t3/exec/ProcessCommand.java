package t3.exec;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.pmw.tinylog.Logger;

/**
 * A running child process: a writer to its input, a line reader of its output (errors merged in), an executor
 * for work that reads it, and listeners told when it ends.
 */
public class ProcessCommand {

	private final List<String> commandLine;
	private final Process process;
	private final PrintWriter writer;
	private final BufferedReader reader;
	private final ExecutorService executor;
	private final List<Runnable> terminationListeners = new CopyOnWriteArrayList<>();

	/** Starts the command line. */
	public ProcessCommand(List<String> commandLine, ProcessBuilder builder) throws IOException {
		this.commandLine = List.copyOf(commandLine);
		this.process = builder.command(commandLine).redirectErrorStream(true).start();
		this.writer = new PrintWriter(new OutputStreamWriter(process.getOutputStream(), StandardCharsets.UTF_8));
		this.reader = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
		this.executor = Executors.newSingleThreadExecutor(r -> {
			Thread thread = new Thread(r, "Shell reader " + commandLine.get(0));
			thread.setDaemon(true);
			return thread;
		});
	}

	public List<String> getCommandLine() {
		return commandLine;
	}

	public PrintWriter getWriter() {
		return writer;
	}

	public BufferedReader getReader() {
		return reader;
	}

	public InputStream getInputStream() {
		return process.getInputStream();
	}

	public ExecutorService getExecutor() {
		return executor;
	}

	/** From now on the end of the process runs the termination listeners. */
	public void startOutputReaders() {
		process.onExit().thenRun(() -> {
			executor.shutdown();
			terminationListeners.forEach(listener -> {
				try {
					listener.run();
				} catch (RuntimeException e) {
					Logger.warn(e, "Process termination listener failed.");
				}
			});
		});
	}

	public void addTerminationListener(Runnable listener) {
		if (listener != null) {
			terminationListeners.add(listener);
		}
	}

	public boolean isAlive() {
		return process.isAlive();
	}

	/** Asks the process to exit through its input; ends it when it has not within two seconds. */
	public void exit() {
		writer.println("exit");
		writer.close();
		try {
			if (!process.waitFor(2, TimeUnit.SECONDS)) {
				destroy();
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			destroy();
		}
	}

	public void destroy() {
		process.descendants().forEach(ProcessHandle::destroy);
		process.destroy();
	}
}
