package t3.core.history.entry;

/**
 * What a history entry records.
 */
public enum RecordAction {
	Delete, Update
}
