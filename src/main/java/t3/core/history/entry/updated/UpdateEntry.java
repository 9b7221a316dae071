package t3.core.history.entry.updated;

import org.bson.Document;

import t3.core.change.ChangeKey;

/**
 * One update of a document as the Collection History keeps it: its states before and after.
 */
public class UpdateEntry {

	private final Document before;
	private final Document after;

	public UpdateEntry(Document before, Document after) {
		this.before = before;
		this.after = after;
	}

	public ChangeKey getKey() {
		return ChangeKey.of(before);
	}

	public Document getBefore() {
		return before;
	}

	public Document getAfter() {
		return after;
	}
}
