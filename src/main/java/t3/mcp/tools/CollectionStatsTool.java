package t3.mcp.tools;

import static t3.mcp.support.JsonSupport.mapper;
import static t3.mcp.support.ToolSupport.formatBytes;
import static t3.mcp.support.ToolSupport.getConnection;
import static t3.mcp.support.ToolSupport.getLong;

import com.fasterxml.jackson.core.JsonProcessingException;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import t3.mcp.context.McpContext;
import t3.mcp.support.MetadataService;
import t3.mcp.support.Namespace;
import t3.utils.document.DocumentModel;
import t3.utils.document.DocumentNode;

/**
 * Tool that returns detailed statistics for a specific MongoDB collection.
 *
 * <p>Returns collection-level statistics including document count, data size,
 * storage size, index count, and size details for each index.
 *
 * <p>The connection can be specified via {@code connectionId}.
 */
public class CollectionStatsTool {


  private final McpContext mcpContext;

  /**
   * Creates a CollectionStatsTool.
   *
   * @param mcpContext the MCP context used to resolve connections
   */
  public CollectionStatsTool(McpContext mcpContext) {
    this.mcpContext = mcpContext;
  }

  /**
   * Resolves a request and returns storage statistics for the specified collection,
   * including document count, storage size, and per-index metadata.
   *
   * @param request the MongoDB collection stats request
   * @return a JSON string containing collection storage statistics
   * @throws JsonProcessingException if the response cannot be serialized
   */
  @ToolMethod
  String getCollectionStats(final CollectionStatsRequest request)
      throws JsonProcessingException {

    // The connection is resolved before the namespace is validated, so an unknown connection id is
    // reported first.
    var connection = getConnection(mcpContext, request.connectionId());
    requireNamespace(request.database(), request.collection());

    var ns = new Namespace(request.database(), request.collection());
    var collStats = MetadataService.fetch(connection, ns);
    // A null result means no statistics for the namespace, whether the collection is missing or
    // its stats have not been loaded yet. It becomes an error instead of a response full of empty
    // fields.
    if (collStats == null) {
      throw new IllegalStateException("Collection statistics are not available for "
          + request.database() + "." + request.collection()
          + ". The collection may not exist or statistics have not been loaded yet.");
    }

    var stats = buildStatsMap(ns, collStats);
    return mapper().writeValueAsString(stats);
  }

  private void requireNamespace(String database, String collection) {
    if (database == null || database.isBlank()) {
      throw new IllegalArgumentException("database is required");
    }
    if (collection == null || collection.isBlank()) {
      throw new IllegalArgumentException("collection is required");
    }
  }

  private Map buildStatsMap(Namespace ns, DocumentNode collStats) {
    var stats = new LinkedHashMap<String, Object>();
    // Shown as "database.collection", for example "shop" and "orders" give "shop.orders".
    stats.put("ns", ns.databaseName() + "." + ns.collectionName());
    stats.put("count", getLong(collStats, "count"));
    putSizeStats(collStats, stats);
    putIndexStats(collStats, stats);
    return stats;
  }

  private void putSizeStats(DocumentNode collStats, Map stats) {
    var size = getLong(collStats, "size");
    stats.put("size", size);
    stats.put("sizeFormatted", formatBytes(size));

    var avgObjSize = getLong(collStats, "avgObjSize");
    stats.put("avgObjSize", avgObjSize);
    stats.put("avgObjSizeFormatted", formatBytes(avgObjSize));

    var storageSize = getLong(collStats, "storageSize");
    stats.put("storageSize", storageSize);
    stats.put("storageSizeFormatted", formatBytes(storageSize));

    var totalIndexSize = getLong(collStats, "totalIndexSize");
    stats.put("totalIndexSize", totalIndexSize);
    stats.put("totalIndexSizeFormatted", formatBytes(totalIndexSize));
  }

  private void putIndexStats(DocumentNode collStats, Map stats) {
    stats.put("nindexes", getLong(collStats, "nindexes"));
    stats.put("indexSizes", buildIndexSizes(collStats));
  }

  /**
   * A missing "indexSizes" field or one whose value is not a list yields an empty map, so the
   * "indexSizes" key is always present.
   */
  private Map buildIndexSizes(DocumentNode collStats) {
    var indexSizes = new LinkedHashMap<String, Object>();
    var indexSizesNode = collStats.getField("indexSizes");
    if (indexSizesNode == null || !(indexSizesNode.getValue() instanceof List)) {
      return indexSizes;
    }

    for (var item : (List<?>) indexSizesNode.getValue()) {
      // Only name/value entries with a numeric value are kept. Anything else is skipped silently
      // rather than failing the whole response.
      if (!(item instanceof DocumentModel)) {
        continue;
      }
      var entry = (DocumentModel) item;
      if (!(entry.getValue() instanceof Number)) {
        continue;
      }
      // Any Number type is narrowed to long, so a fractional value is truncated, for example
      // 4096.7 becomes 4096.
      long bytes = ((Number) entry.getValue()).longValue();
      Map indexStats = new LinkedHashMap<String, Object>();
      indexStats.put("bytes", bytes);
      indexStats.put("formatted", formatBytes(bytes));
      // If two entries share a name, the later value overwrites the earlier one but keeps the
      // first entry's position.
      indexSizes.put(entry.getName(), indexStats);
    }
    return indexSizes;
  }


}
