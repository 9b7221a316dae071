package t3.dataman.gui.chatGPT.attachments;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * The AI Helper's chat sessions.
 */
class SessionRegistry {

	/** One chat session. */
	record Entry(String key, String title, long created, long lastUsed) implements SessionTimestamps {

		@Override
		public long getLastUsed() {
			return lastUsed;
		}

		@Override
		public long getCreated() {
			return created;
		}

		@Override
		public String toString() {
			return title;
		}
	}

	private final List<Entry> entries = new ArrayList<>();
	private long lastTime;

	List<Entry> getEntries() {
		return List.copyOf(entries);
	}

	/** Starts a new session, created and used now. */
	Entry start() {
		long now = now();
		Entry entry = new Entry(UUID.randomUUID().toString(), "Session " + (entries.size() + 1), now, now);
		entries.add(entry);
		return entry;
	}

	/** Marks the session used now. */
	void touch(Entry entry) {
		int index = entries.indexOf(entry);
		if (index >= 0) {
			entries.set(index, new Entry(entry.key(), entry.title(), entry.created(), now()));
		}
	}

	/** The clock, never twice the same value, so a later session is always the more recent. */
	private long now() {
		lastTime = Math.max(System.currentTimeMillis(), lastTime + 1);
		return lastTime;
	}
}
