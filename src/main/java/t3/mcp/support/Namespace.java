package t3.mcp.support;

/**
 * A collection of a database.
 */
public record Namespace(String databaseName, String collectionName) {
}
