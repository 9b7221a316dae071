package t3.utils.explain.visual;

import org.eclipse.swt.widgets.Composite;

/**
 * The on-screen side of a diagram, on a parent composite. Its owner disposes it.
 */
public abstract class DocumentNode {

	private final Composite parent;
	FigureContext context;

	protected DocumentNode(Composite parent) {
		this.parent = parent;
	}

	public Composite getParent() {
		return parent;
	}

	public FigureContext getContext() {
		return context;
	}

	public abstract void dispose();
}
