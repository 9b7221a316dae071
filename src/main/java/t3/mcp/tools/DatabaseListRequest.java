package t3.mcp.tools;

/**
 * The arguments of the database list tool.
 */
public record DatabaseListRequest(String connectionId, Boolean includeCollectionCounts) {
}
