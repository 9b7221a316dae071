/*
 * Hands the widget to SwtHelper.isDisposed and returns its answer.
 */
package t3.utils.widgets;

import org.eclipse.swt.widgets.Widget;

import t3.utils.swt.SwtHelper;

/**
 * Widget checks.
 */
public class WidgetUtils {

	public static boolean isNullOrDisposed(Widget widget) {
		return SwtHelper.isDisposed(widget);
	}
}
