package t3.mcp.tools;

import static t3.mcp.support.JsonSupport.mapper;
import static t3.mcp.support.ToolSupport.formatBytes;
import static t3.mcp.support.ToolSupport.getConnection;

import com.fasterxml.jackson.core.JsonProcessingException;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.OptionalLong;

import org.pmw.tinylog.Logger;

import t3.mcp.context.McpContext;
import t3.mcp.support.DatabaseInfo;
import t3.mcp.support.MetadataService;
import t3.utils.connman.ConnectionInfo;

/**
 * Tool that lists all accessible databases on a connection.
 *
 * <p>Returns database names and storage sizes. Optionally fetches collection counts
 * per database, though this adds latency.
 */
public class DatabaseListTool {

  private final McpContext mcpContext;

  /**
   * Creates a DatabaseListTool.
   *
   * @param mcpContext the MCP context used to resolve connections
   */
  public DatabaseListTool(McpContext mcpContext) {
    this.mcpContext = mcpContext;
  }

  /**
   * Resolves a request and lists all accessible databases with storage statistics.
   *
   * @param request the MongoDB database list request
   * @return a JSON string containing the database list and storage statistics
   * @throws JsonProcessingException if the response cannot be serialized
   */
  @ToolMethod
  String listDatabases(final DatabaseListRequest request)
      throws JsonProcessingException {
    var connection = getConnection(mcpContext, request.connectionId());

    // A null flag counts as false.
    var includeCollectionCounts = Boolean.TRUE.equals(request.includeCollectionCounts());

    var databases = MetadataService.listDatabases(connection);
    var result = aggregateDatabases(new EditTarget(databases, connection, includeCollectionCounts));

    return mapper().writeValueAsString(buildResult(result));
  }

  private DatabaseListResult aggregateDatabases(EditTarget target) {
    // Only positive sizes are summed, so a zero or negative size never lowers the total. Each
    // entry still reports its raw sizeOnDisk.
    long totalSize = 0;
    for (DatabaseInfo db : target.databases()) {
      if (db.sizeOnDisk() > 0) {
        totalSize += db.sizeOnDisk();
      }
    }

    var databaseList = new ArrayList<Map>();
    for (DatabaseInfo db : target.databases()) {
      databaseList.add(buildDatabaseEntry(db, target.connection(),
          target.includeCollectionCounts()));
    }

    return new DatabaseListResult(databaseList, totalSize, target.includeCollectionCounts());
  }

  private Map buildDatabaseEntry(DatabaseInfo db,
                                  ConnectionInfo connection, boolean includeCollectionCounts) {
    var entry = new LinkedHashMap<String, Object>();
    entry.put("name", db.name());
    entry.put("sizeOnDisk", db.sizeOnDisk());
    entry.put("sizeFormatted", formatBytes(db.sizeOnDisk()));
    entry.put("empty", db.empty());

    // Enabling counts costs one extra metadata call per database. If a count cannot be fetched,
    // only the "collectionCount" key is omitted and the listing still succeeds.
    if (includeCollectionCounts) {
      var collectionCount = countCollections(connection, db.name());
      collectionCount.ifPresent(count -> entry.put("collectionCount", count));
    }
    return entry;
  }

  private OptionalLong countCollections(ConnectionInfo connection, String databaseName) {
    var collectionCount = MetadataService.countCollections(connection, databaseName);
    if (collectionCount.isEmpty()) {
      Logger.debug("Could not list collections for database {}", databaseName);
    }
    return collectionCount;
  }

  private Map buildResult(DatabaseListResult result) {
    var response = new LinkedHashMap<String, Object>();
    response.put("databases", result.databases());
    response.put("totalCount", result.databases().size());
    response.put("totalSizeOnDisk", result.totalSize());
    response.put("totalSizeFormatted", formatBytes(result.totalSize()));

    int dbCount = result.databases().size();
    // The warning appears only when counts were requested and there are more than 20 databases.
    // With 21 databases it reads "...requires 21 additional queries...".
    if (result.includeCollectionCounts() && dbCount > 20) {
      response.put("warnings", List.of(
          "includeCollectionCounts=true with " + dbCount + " databases requires " + dbCount + " additional queries and may be slow."
      ));
    }
    return response;
  }

}
