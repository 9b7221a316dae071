package t3.core;

import java.util.List;

import t3.core.change.ChangeSet;
import t3.core.history.entry.RecordAction;
import t3.data.collection.SyncCollectionInfo;

/**
 * What a full pass over a collection's history found: the changed documents and the fields of their states.
 */
public class HistoryRecord {

	private final SyncCollectionInfo info;
	private RecordAction action;
	private ChangeSet changes;
	private List<?> entries;

	public HistoryRecord(SyncCollectionInfo info) {
		this.info = info;
	}

	public void setAction(RecordAction action) {
		this.action = action;
	}

	public ChangeSet getChanges() {
		return changes;
	}

	public void setChanges(ChangeSet changes) {
		this.changes = changes;
	}

	public List<?> getEntries() {
		return entries;
	}

	public void setEntries(List<?> entries) {
		this.entries = entries;
	}
}
