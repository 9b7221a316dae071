package t3.data.result.model;

import org.bson.Document;

import t3.data.result.entry.SyncEntry;

/**
 * One row of a history page: the entry with its previous and current state (null when there is none).
 */
public class ProcessResult {

	private final SyncEntry entry;
	private final Document previous;
	private final Document current;

	public ProcessResult(SyncEntry entry, ResultEntry states) {
		this.entry = entry;
		this.previous = states.previous;
		this.current = states.actual;
	}

	public SyncEntry getEntry() {
		return entry;
	}

	public Document getPrevious() {
		return previous;
	}

	public Document getCurrent() {
		return current;
	}
}
