package t3.mcp.support;

/**
 * A database as listDatabases gives it.
 */
public record DatabaseInfo(String name, long sizeOnDisk, boolean empty) {
}
