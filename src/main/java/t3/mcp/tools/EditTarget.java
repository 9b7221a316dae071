package t3.mcp.tools;

import java.util.List;

import t3.mcp.support.DatabaseInfo;
import t3.utils.connman.ConnectionInfo;

/**
 * The databases of a connection to list.
 */
record EditTarget(List<DatabaseInfo> databases, ConnectionInfo connection, boolean includeCollectionCounts) {
}
