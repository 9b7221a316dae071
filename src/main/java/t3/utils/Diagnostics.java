package t3.utils;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Shell;

import t3.utils.settings.ShortcutChangeNotifier;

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

	/**
	 * Whether the feature is on: it is unless the settings turn it off ("feature.NAME=false"), and
	 * then the user is told so.
	 */
	public static boolean isFeatureAvailable(Shell shell, Feature feature) {
		String key = "feature." + feature.name();
		if (Boolean.parseBoolean(ShortcutChangeNotifier.getInstance().get(key, "true"))) {
			return true;
		}
		MessageDialog.openInformation(shell, PRODUCT_NAME, "This feature is turned off in the settings (" + key + ").");
		return false;
	}

	public static void addShutdownHook(Runnable hook) {
		Runtime.getRuntime().addShutdownHook(new Thread(hook, PRODUCT_NAME + " shutdown"));
	}
}
