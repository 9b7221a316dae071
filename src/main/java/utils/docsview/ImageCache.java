package utils.docsview;

import java.io.InputStream;
import java.util.EnumMap;
import java.util.Map;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;

import t3.utils.document.FieldType;
import t3.utils.gui.icons.IconCache;
import t3.utils.swt.SwtHelper;

/**
 * The type icons of the collection view: {@code <TYPE>.png} beside this class, or the one blank placeholder image.
 */
public class ImageCache {

	private static final ImageCache INSTANCE = new ImageCache();

	private final Map<FieldType, Image> images = new EnumMap<>(FieldType.class);

	public static ImageCache getInstance() {
		return INSTANCE;
	}

	public synchronized Image getImage(FieldType type) {
		return images.computeIfAbsent(type, t -> {
			InputStream in = ImageCache.class.getResourceAsStream(t.name() + ".png");
			return new Image(SwtHelper.getDisplay(), new ImageData(in != null ? in : IconCache.class.getResourceAsStream("placeholder.png")));
		});
	}
}
