package t3.auth;

/**
 * The features of the Access Manager session: active while the user is logged in.
 */
public class FeatureSet {

	private static final FeatureSet INSTANCE = new FeatureSet();

	public static FeatureSet getInstance() {
		return INSTANCE;
	}

	public boolean isActive() {
		return getSession().isLoggedIn();
	}

	public AccessManagerSession getSession() {
		return AccessManagerSession.getInstance();
	}

	/**
	 * Re-reads what the session holds: the projects and their managed connections.
	 */
	public void refresh() {
		if (isActive()) {
			getSession().onLogin();
			t3.utils.swt.SwtHelper.runAsync(() -> t3.dataman.gui.MainWindow.getInstance().getConnectionsView().setLoggedIn(true));
		}
	}
}
