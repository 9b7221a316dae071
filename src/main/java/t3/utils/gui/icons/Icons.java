package t3.utils.gui.icons;

import org.eclipse.swt.graphics.Image;

import t3.utils.gui.ImageCache;

/**
 * Icon images by type: {@code <type>.png} beside this class, else the blank placeholder.
 */
public class Icons {

	public static Image getImage(IconType type) {
		return ImageCache.getImage("t3/utils/gui/icons/" + type.name() + ".png");
	}
}
