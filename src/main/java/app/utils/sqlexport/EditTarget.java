package app.utils.sqlexport;

/**
 * Mapping type of a statement's table: the collection's documents or the elements of an array.
 */
public enum EditTarget {
	DOCUMENTS, ARRAY
}
