package t3.mcp.tools;

import org.bson.Document;

import t3.mcp.support.ExecutionStats;
import t3.utils.explain.ExplainResult;

/**
 * An explained query with what its explain gave.
 */
record ExplainContext(ExplainRequest request, ExplainResult explainResult, Document filter, ExecutionStats stats) {
}
