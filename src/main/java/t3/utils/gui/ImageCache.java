/*
 * Loads class-path images once per path and keeps them in a static map.
 */
package t3.utils.gui;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.widgets.Display;

/**
 * Images by class path; a path that no file holds gets the one blank placeholder image.
 */
public class ImageCache {

	private static final String PLACEHOLDER = "t3/utils/gui/icons/placeholder.png";
	private static final Map<String, Image> IMAGES = new HashMap<>();

	public static synchronized Image getImage(String path) {
		// computeIfAbsent under the class lock means each path loads at most once, even when the
		// placeholder stands as its image.
		return IMAGES.computeIfAbsent(path, ImageCache::load);
	}

	private static Image load(String path) {
		ClassLoader loader = ImageCache.class.getClassLoader();
		InputStream in = loader.getResourceAsStream(path);
		// A missing resource falls back to the placeholder image, which is cached under the
		// requested path.
		if (in == null) {
			in = loader.getResourceAsStream(PLACEHOLDER);
		}
		return new Image(Display.getDefault(), new ImageData(in));
	}
}
