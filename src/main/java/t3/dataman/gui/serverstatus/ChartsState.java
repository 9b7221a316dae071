package t3.dataman.gui.serverstatus;

import t3.dataman.gui.ServerSelector;
import t3.utils.state.TabState;

/**
 * The saved state of a Server Status tab.
 */
public class ChartsState extends TabState {

	private static final long serialVersionUID = 1L;

	void putServerSelector(ServerSelector selector) {
		put("selectedConnection", selector.getConnection() == null ? null : selector.getConnection().getIdentifier());
	}
}
