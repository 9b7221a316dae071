package t3.data.collection;

/**
 * The order of a history's entries by the time they were recorded.
 */
public enum SyncSortOrder {
	NEWEST_FIRST, OLDEST_FIRST
}
