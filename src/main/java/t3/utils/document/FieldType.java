package t3.utils.document;

/**
 * The type of a value in the document model.
 */
public enum FieldType {
	STRING, DOUBLE, BOOLEAN, NULL, OBJECT, ARRAY, DATE, REGEX, TIMESTAMP, CODE, CODE_WITH_SCOPE, NUMBER_INT,
	NUMBER_LONG, NUMBER_DECIMAL, OBJECT_ID, BINARY, DBREF, MIN_KEY, MAX_KEY, UNDEFINED, SYMBOL
}
