package utils.docsview;

/**
 * What of a field an edit changes.
 */
enum EditTarget {
	VALUE
}
