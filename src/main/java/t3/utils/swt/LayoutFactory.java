package t3.utils.swt;

import org.eclipse.jface.layout.GridLayoutFactory;

/**
 * Grid layouts: JFace's {@link GridLayoutFactory} does the work.
 */
public class LayoutFactory {

	public static GridLayoutFactory fillDefaults() {
		return GridLayoutFactory.fillDefaults();
	}

	public static GridLayoutFactory swtDefaults() {
		return GridLayoutFactory.swtDefaults();
	}
}
