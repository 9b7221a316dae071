package t3.utils.operations;

/**
 * How an operation's progress shows in its row.
 */
public enum ProgressStyle {
	/** No count of work done: a running operation shows "running...". */
	INDETERMINATE_PROGRESS,
	/** A finished operation adds no "done" to its text. */
	NO_DONE_MESSAGE_IN_DESCRIPTION,
	/** The progress goes at the end of the operation's own row, even when a sub-step is active. */
	ADD_PROGRESS_AT_END
}
