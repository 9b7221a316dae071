package t3.dataman.gui.h.b;

import java.util.function.Supplier;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.ToolItem;

@SuppressWarnings("unused")
public class ToolItemImages {

	/**
	 * Creates a runnable that on execution will update the ToolItem image according to the selection of the ToolItem.
	 */
	public static Runnable bindSelectionImage(ToolItem toolItem, Supplier selectionSupplier) {
		return bindSelectionImage(toolItem, null, selectionSupplier);
	}

	/**
	 * Creates a runnable that on execution will update the ToolItem image according to the selection of the ToolItem.
	 */
	public static Runnable bindSelectionImage(ToolItem toolItem, Image disabledImage, Supplier selectionSupplier) {
		// The enabled image is captured once here, so a later setImage by other code is
		// overwritten on the next run.
		final Display display = toolItem.getDisplay();
		final Image enabledImage = toolItem.getImage();

		if (disabledImage == null && enabledImage != null) {
			// The image is created here, so it is disposed together with the tool item. A
			// caller-supplied disabled image is never disposed by this class.
			disabledImage = new Image(display, enabledImage, SWT.IMAGE_GRAY);
			final Image finalDisabledImage = disabledImage;
			toolItem.addDisposeListener((event) -> finalDisabledImage.dispose());
		}

		final Image finalDisabledImage = disabledImage;

		return () -> {
			// The supplier must return a non-null Boolean, since it is unboxed.
			toolItem.setSelection((Boolean)selectionSupplier.get());
			if (toolItem.getSelection()) {
				if (enabledImage != null) {
					toolItem.setImage(enabledImage);
				}
			} else if (finalDisabledImage != null) {
				toolItem.setImage(finalDisabledImage);
			}
		};
	}

}
