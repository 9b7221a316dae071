/*
 * Each constant holds a function that builds one SWT widget with fixed style bits under the given
 * parent. create applies that function and returns a plain Widget, so callers cast the result to
 * Combo, ToolBar or Tree.
 */
package t3.utils.swt;

import java.util.function.Function;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.Widget;

/**
 * Creates the program's common widgets with their usual styles.
 */
public enum WidgetFactory {
	COMBO(parent -> new Combo(parent, SWT.DROP_DOWN | SWT.READ_ONLY)),
	TOOL_BAR(parent -> new org.eclipse.swt.widgets.ToolBar(parent, SWT.FLAT)),
	TREE(parent -> new Tree(parent, SWT.SINGLE | SWT.FULL_SELECTION | SWT.V_SCROLL | SWT.H_SCROLL));

	private final Function<Composite, Widget> creator;

	WidgetFactory(Function<Composite, Widget> creator) {
		this.creator = creator;
	}

	public Widget create(Composite parent) {
		return creator.apply(parent);
	}
}
