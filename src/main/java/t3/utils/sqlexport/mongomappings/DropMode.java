package t3.utils.sqlexport.mongomappings;

/**
 * What happens to existing tables before they are created again.
 */
public enum DropMode {
	NO_DROP, DROP, DROP_CASCADE
}
