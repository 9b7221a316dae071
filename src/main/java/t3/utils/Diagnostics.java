package t3.utils;

/**
 * Facts about the running product.
 */
public class Diagnostics {

	private static final String PRODUCT_NAME = "Nimbus Desk";

	public static String getProductName() {
		return PRODUCT_NAME;
	}

	/**
	 * Every feature of this build is on.
	 */
	public static boolean hasFeature(Feature feature) {
		return true;
	}

	/** Diagnostics are on with the system property nimbusdesk.diagnostics=true. */
	public static boolean isEnabled() {
		return Boolean.getBoolean("nimbusdesk.diagnostics");
	}
}
