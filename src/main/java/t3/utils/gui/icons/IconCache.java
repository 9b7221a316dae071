package t3.utils.gui.icons;

import java.io.InputStream;
import java.util.EnumMap;
import java.util.Map;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;

import t3.utils.swt.SwtHelper;

/**
 * The program's icon images: {@code <name>.png} beside this class, or the one blank placeholder image for icons
 * that have no file.
 */
public class IconCache {

	private static final String PLACEHOLDER = "placeholder.png";
	private static final Map<Icon, Image> IMAGES = new EnumMap<>(Icon.class);

	public static synchronized Image get(Icon icon) {
		return IMAGES.computeIfAbsent(icon, IconCache::load);
	}

	private static Image load(Icon icon) {
		InputStream in = IconCache.class.getResourceAsStream(icon.name() + ".png");
		if (in == null) {
			in = IconCache.class.getResourceAsStream(PLACEHOLDER);
		}
		return new Image(SwtHelper.getDisplay(), new ImageData(in));
	}
}
