package t3.mcp.support;

/**
 * One stage of an executed plan; a count or time the server did not give is -1, an index name null.
 */
public record ExecutionStage(String stage, long returned, long docsExamined, long keysExamined, long executionTimeMs,
		String indexName) {
}
