package t3.mcp.support;

import java.util.Collection;
import java.util.List;

/**
 * What running a query's plan did, from the executionStats of its explain.
 */
public record ExecutionStats(long executionTimeMs, long totalDocsExamined, long totalKeysExamined,
		Collection<String> indexesUsed, Collection<String> warnings, boolean hasPerformanceIssue, boolean isCollScan,
		List<ExecutionStage> stages) {
}
