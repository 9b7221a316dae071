/*
 * Runs a MongoDB query as an explain with execution statistics and returns a compact JSON report.
 * The explain method first resolves the connection and checks database and collection, then parses
 * filter, sort and projection into documents and hands them to the query builder. MetadataService
 * runs the explain, ExecutionStatsParser turns the raw result into ExecutionStats, and an
 * ExplainContext carries request, raw result, filter and stats into buildResponse. Every map is a
 * LinkedHashMap, so the JSON keys keep the order in which they are put.
 */
package t3.mcp.tools;

import static t3.mcp.support.JsonSupport.mapper;
import static t3.mcp.support.ToolSupport.getConnection;
import static t3.mcp.support.ToolSupport.toDocument;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.mongodb.ExplainVerbosity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bson.Document;

import t3.mcp.context.McpContext;
import t3.mcp.support.ExecutionStage;
import t3.mcp.support.ExecutionStats;
import t3.mcp.support.ExecutionStatsParser;
import t3.mcp.support.FilterFormatter;
import t3.mcp.support.MetadataService;
import t3.mcp.support.Namespace;
import t3.mcp.support.QueryBuilder;
import t3.utils.connman.ConnectionInfo;
import t3.utils.explain.ExplainResult;

/**
 * Tool that executes and explains MongoDB queries.
 *
 * <p>This tool executes a MongoDB explain query with executionStats verbosity to understand
 * query performance, including which indexes were used, documents examined, and execution timing.
 *
 * <p>This helps identify performance issues like full collection scans or inefficient index usage.
 */
public class QueryExplainTool {


  /**
   * Used only to look up the connection named by the request's connectionId.
   */
  private final McpContext mcpContext;

  /**
   * Creates a QueryExplainTool.
   *
   * @param mcpContext the MCP context used to resolve connections
   */
  public QueryExplainTool(McpContext mcpContext) {
    this.mcpContext = mcpContext;
  }

  /**
   * Resolves a request, runs {@code explain()} with execution statistics, and returns
   * a compact summary with stage-level performance details.
   *
   * @param request the MongoDB query explain request
   * @return a JSON string containing explain details
   * @throws JsonProcessingException if the response cannot be serialized
   */
  @ToolMethod
  String explain(final ExplainRequest request)
      throws JsonProcessingException {
    var connection = resolveConnection(request);
    var rawFilter = toDocument(request.filter(), "filter");

    var explainRoot = executeExplain(connection, request, rawFilter);
    var stats = ExecutionStatsParser.parse(explainRoot);
    var context = new ExplainContext(request, explainRoot, rawFilter, stats);

    var response = buildResponse(context);
    return mapper().writeValueAsString(response);
  }

  /**
   * Sort and projection are optional; when absent, null is passed to the builder.
   */
  private ExplainResult executeExplain(ConnectionInfo connection, ExplainRequest request,
      Document rawFilter) {
    var sort = parseDocument(request.sort(), "sort");
    var projection = parseDocument(request.projection(), "projection");
    var runner = QueryBuilder.filter(rawFilter)
        .sort(sort)
        .projection(projection)
        .verbosity(ExplainVerbosity.EXECUTION_STATS)
        .build();
    return MetadataService.runExplain(connection,
        new Namespace(request.database(), request.collection()), runner);
  }

  /**
   * Null, blank or an empty document all become null, so "{}" as a sort is treated the same as no
   * sort at all.
   */
  private Document parseDocument(String value, String fieldName) {
    if (value == null || value.isBlank()) {
      return null;
    }
    var document = toDocument(value, fieldName);
    return document.isEmpty() ? null : document;
  }

  /**
   * The connection lookup runs before the database and collection checks.
   */
  private ConnectionInfo resolveConnection(ExplainRequest request) {
    var resolved = getConnection(mcpContext, request.connectionId());
    if (request.database() == null || request.database().isBlank()) {
      throw new IllegalArgumentException("database is required");
    }
    if (request.collection() == null || request.collection().isBlank()) {
      throw new IllegalArgumentException("collection is required");
    }
    return resolved;
  }

  private Map buildResponse(ExplainContext context) {
    var result = new LinkedHashMap<String, Object>();
    result.put("database", context.request().database());
    result.put("collection", context.request().collection());
    result.put("filter", FilterFormatter.format(context.filter()));

    result.put("summary", buildExecutionStats(context.stats()));
    // Warnings are derived from the same stats that set hasPerformanceIssue, so the two fields
    // agree.
    result.put("warnings", buildWarnings(context.stats()));
    result.put("hasPerformanceIssue", context.stats().hasPerformanceIssue());

    result.put("executionStages", buildExecutionStages(context.stats()));

    // Add server info if available
    putServerInfo(result, context.explainResult().document());

    return result;
  }

  private Map buildExecutionStats(ExecutionStats stats) {
    var summary = new LinkedHashMap<String, Object>();
    summary.put("executionTimeMs", stats.executionTimeMs());
    summary.put("totalDocsExamined", stats.totalDocsExamined());
    summary.put("totalKeysExamined", stats.totalKeysExamined());
    // Copied into a new list so the response holds its own list, whatever collection type the
    // stats return.
    summary.put("indexesUsed", new ArrayList<>(stats.indexesUsed()));
    return summary;
  }

  /**
   * The parser's own warnings are added only on the collection-scan branch and come before the
   * COLLSCAN warning. Otherwise a performance issue yields one warning, e.g. 5000 examined
   * documents gives "Query examined 5000 documents without using an index."
   */
  private List buildWarnings(ExecutionStats stats) {
    var warnings = new ArrayList<String>();
    if (stats.isCollScan()) {
      warnings.addAll(stats.warnings());
      warnings.add("PERFORMANCE WARNING: Query uses collection scan (COLLSCAN). "
          + "Consider adding an index on the queried fields.");
    } else if (stats.hasPerformanceIssue()) {
      warnings.add("PERFORMANCE WARNING: Query examined " + stats.totalDocsExamined()
          + " documents without using an index.");
    }
    return warnings;
  }

  private List buildExecutionStages(ExecutionStats stats) {
    var stages = new ArrayList<Map>();
    for (ExecutionStage stage : stats.stages()) {
      stages.add(buildStageInfo(stage));
    }
    return stages;
  }

  /**
   * Stages keep the order in which the parser lists them.
   */
  private Map buildStageInfo(ExecutionStage stage) {
    var stageInfo = new LinkedHashMap<String, Object>();
    stageInfo.put("stage", stage.stage());
    // Zero is kept for returned and executionTimeMs, so a stage that returned 0 documents in 0 ms
    // still reports both. A stage with 0 docsExamined drops that key, and negative values are
    // dropped for all four counters.
    putIfNonNegative(stageInfo, "returned", stage.returned());
    putIfPositive(stageInfo, "docsExamined", stage.docsExamined());
    putIfPositive(stageInfo, "keysExamined", stage.keysExamined());
    putIfNonNegative(stageInfo, "executionTimeMs", stage.executionTimeMs());

    // The indexName key is omitted for stages without an index, such as a collection scan.
    if (stage.indexName() != null) {
      stageInfo.put("indexName", stage.indexName());
    }
    return stageInfo;
  }

  private void putIfNonNegative(Map map, String key, long value) {
    if (value >= 0) {
      map.put(key, value);
    }
  }

  private void putIfPositive(Map map, String key, long value) {
    if (value > 0) {
      map.put(key, value);
    }
  }

  private void putServerInfo(Map result, Document explainDocument) {
    var serverInfo = explainDocument.get("serverInfo", Document.class);
    if (serverInfo != null) {
      var serverInfoMap = new LinkedHashMap<String, Object>();
      // Document.getString and getInteger return null for a missing key, so host, port or version
      // can appear as null in the output.
      serverInfoMap.put("host", serverInfo.getString("host"));
      serverInfoMap.put("port", serverInfo.getInteger("port"));
      serverInfoMap.put("version", serverInfo.getString("version"));
      result.put("serverInfo", serverInfoMap);
    }
  }


}
