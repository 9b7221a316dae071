package t3.mcp.tools;

/**
 * The arguments of the query explain tool; filter, sort and projection are JSON text.
 */
public record ExplainRequest(String connectionId, String database, String collection, String filter, String sort, String projection) {
}
