package t3.mcp.tools;

/**
 * The arguments of the collection statistics tool.
 */
public record CollectionStatsRequest(String connectionId, String database, String collection) {
}
