package t3.mcp.tools;

import static t3.mcp.support.JsonSupport.mapper;

import com.fasterxml.jackson.core.JsonProcessingException;

import java.util.LinkedHashMap;
import java.util.Map;

import org.pmw.tinylog.Logger;

import t3.mcp.tabs.TabQueries;
import t3.mcp.tabs.TabRegistry;

/**
 * Tool that discovers all currently open tabs that have database context.
 *
 * <p>Returns information about connected tabs including their connection ID,
 * database name, and collection name where available.
 *
 * <p>This tool is useful for discovering what database resources are currently
 * accessible through open tabs in the workspace.
 */
public class ConnectedTabsTool {

  /**
   * @return response text
   */
  @ToolMethod
  public String execute() {
    try {
      var connectedTabs = TabQueries.findConnectedTabs(TabRegistry.getInstance().getTabs());

      // With no tabs the response has only "message" and no "tabs" or "count" keys, so callers
      // must handle both shapes.
      if (connectedTabs.isEmpty()) {
        return mapper().writeValueAsString(Map.of(
            "message", "No connected tabs with database context are currently open."
        ));
      }

      var tabInfos = connectedTabs.stream()
          .map(tab -> {
            // LinkedHashMap keeps the field order and, unlike Map.of, accepts null values.
            Map tabInfo = new LinkedHashMap<>();
            tabInfo.put("tabId", tab.id().toString());
            tabInfo.put("tabName", tab.name());
            tabInfo.put("tabType", tab.type().name());
            tabInfo.put("connectionAvailable", tab.isConnectionAvailable());
            tabInfo.put("connectionId", tab.connectionId());
            tabInfo.put("connectionName", tab.connectionName());
            tabInfo.put("databaseName", tab.databaseName());
            tabInfo.put("collectionName", tab.collectionName());
            return tabInfo;
          })
          .toList();

      // Map.of has no defined iteration order, so "tabs" and "count" may serialize in either
      // order.
      return mapper().writeValueAsString(Map.of(
          "tabs", tabInfos,
          "count", connectedTabs.size()
      ));

    } catch (JsonProcessingException e) {
      // A serialization failure is logged and returned as a fixed JSON error body rather than
      // thrown.
      Logger.error(e, "Failed to serialize connected tabs to JSON");
      return "{\"error\": \"Failed to serialize connected tabs to JSON.\"}";
    }
  }

}
