package t3.mcp.tabs;

import java.util.Collection;
import java.util.List;

/**
 * Questions about the open tabs.
 */
public final class TabQueries {

	private TabQueries() {
	}

	/**
	 * The tabs bound to a connection.
	 */
	public static List<OpenTab> findConnectedTabs(Collection<OpenTab> tabs) {
		return tabs.stream().filter(tab -> tab.connectionId() != null).toList();
	}
}
