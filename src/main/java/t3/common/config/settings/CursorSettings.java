package t3.common.config.settings;

import t3.utils.settings.ShortcutChangeNotifier;

/**
 * Cursor settings: setting "cursor.batchSizeLimit" (on unless "false").
 */
public class CursorSettings {

	public static boolean isBatchSizeLimitEnabled() {
		return !"false".equals(ShortcutChangeNotifier.getInstance().get("cursor.batchSizeLimit", "true"));
	}
}
