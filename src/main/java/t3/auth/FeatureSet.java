package t3.auth;

/**
 * The features of the Access Manager session. Without a session there is nothing to re-read.
 */
public class FeatureSet {

	private static final FeatureSet INSTANCE = new FeatureSet();

	public static FeatureSet getInstance() {
		return INSTANCE;
	}

	/**
	 * Re-reads what the session holds.
	 */
	public void refresh() {
	}
}
