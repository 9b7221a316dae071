package t3.git;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.pmw.tinylog.Logger;

/**
 * Commits the connections file of a git store with the git command once it has changed.
 */
public class GitSynchronizer {

	private final GitStore store;
	private final ExecutorService executor = Executors.newSingleThreadExecutor(runnable -> {
		Thread thread = new Thread(runnable, "git store");
		thread.setDaemon(true);
		return thread;
	});
	private boolean dirty;

	GitSynchronizer(GitStore store) {
		this.store = store;
	}

	/**
	 * The file has changed: the store reads it again, and a commit follows in the background.
	 */
	public synchronized void markDirty() {
		dirty = true;
		store.reload();
		executor.execute(this::sync);
	}

	/**
	 * Commits the file when it has changed since the last commit.
	 */
	public synchronized void sync() {
		if (!dirty) {
			return;
		}
		dirty = false;
		try {
			if (!git("status", "--porcelain", "--", "connections").isEmpty()) {
				git("add", "connections");
				git("commit", "-m", "Update connections", "--", "connections");
			}
		} catch (IOException e) {
			Logger.error(e, "Could not commit the connections of " + store.getPath());
		}
	}

	private String git(String... args) throws IOException {
		List<String> command = new java.util.ArrayList<>(List.of("git", "-C", store.getPath()));
		command.addAll(List.of(args));
		Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
		String output = new String(process.getInputStream().readAllBytes());
		try {
			if (process.waitFor() != 0) {
				throw new IOException(String.join(" ", args) + ": " + output);
			}
			return output;
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new IOException(e);
		}
	}
}
