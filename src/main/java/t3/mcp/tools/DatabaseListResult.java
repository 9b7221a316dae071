package t3.mcp.tools;

import java.util.List;
import java.util.Map;

/**
 * The listed databases with their total size.
 */
record DatabaseListResult(List<Map> databases, long totalSize, boolean includeCollectionCounts) {
}
