package t3.utils.swt;

import org.eclipse.jface.layout.GridDataFactory;

/**
 * Grid layout data: JFace's {@link GridDataFactory} does the work.
 */
public class LayoutDataFactory {

	public static GridDataFactory fillDefaults() {
		return GridDataFactory.fillDefaults();
	}

	public static GridDataFactory swtDefaults() {
		return GridDataFactory.swtDefaults();
	}
}
