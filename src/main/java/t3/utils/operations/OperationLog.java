/*
 * Append-only list of an operation's log messages; each entry is stamped with the local time at
 * which it was added and prints as time, level and message.
 */
package t3.utils.operations;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import utils.docsview.LogLevel;

/**
 * The messages an operation logged, with their level and time.
 */
public class OperationLog {

	private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

	/**
	 * Copy-on-write, so entries can be added from any thread while a reader iterates without a
	 * concurrent modification error.
	 */
	private final List<Entry> entries = new CopyOnWriteArrayList<>();

	public void add(String message, LogLevel level) {
		entries.add(new Entry(LocalDateTime.now(), level, message));
	}

	public boolean isEmpty() {
		return entries.isEmpty();
	}

	public List<Entry> getEntries() {
		return entries;
	}

	public record Entry(LocalDateTime time, LogLevel level, String message) {

		public LogLevel getLevel() {
			return level;
		}

		@Override
		public String toString() {
			return time.format(TIME) + "  " + level + "  " + message;
		}
	}
}
