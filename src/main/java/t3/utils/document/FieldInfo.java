package t3.utils.document;

/**
 * Schema information about a field, carried along while a document is parsed.
 */
public class FieldInfo {
}
