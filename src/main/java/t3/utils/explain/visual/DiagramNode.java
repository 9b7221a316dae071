package t3.utils.explain.visual;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.graphics.Transform;
import org.eclipse.swt.widgets.Display;

import t3.utils.explain.diagram.RenderContext;
import t3.utils.explain.diagram.view.CompositeFeatureSet;
import t3.utils.explain.diagram.view.FigureRenderContext;
import t3.utils.explain.figure.CaptionFigure;
import t3.utils.explain.figure.GroupNode;
import t3.utils.explain.figure.IconFigure;

/**
 * One element of a diagram. Positions are in diagram coordinates: moving a node moves its children
 * with it. A node keeps the figure render context that measures its text and paints it.
 */
public abstract class DiagramNode {

	FigureContext context;
	private DiagramNode owner;
	private DiagramNode parent;
	private FeatureSet feature;
	private FigureRenderContext renderContext;
	private int x, y, width, height;
	private final List<DiagramNode> children = new ArrayList<>();

	protected DiagramNode() {
	}

	protected DiagramNode(DiagramNode owner) {
		this.owner = owner;
		this.parent = owner;
		if (owner != null) {
			context = owner.context;
			renderContext = owner.getRenderContext();
		}
	}

	public FigureContext getContext() {
		return context;
	}

	public DiagramNode getParent() {
		return parent;
	}

	public void setParent(DiagramNode parent) {
		this.parent = parent;
	}

	public DiagramNode getOwner() {
		return owner;
	}

	public FeatureSet getFeature() {
		return feature;
	}

	public void setFeature(FeatureSet feature) {
		this.feature = feature;
	}

	public List<DiagramNode> getChildren() {
		return children;
	}

	/**
	 * A container paints nothing of its own: its children are drawn one by one.
	 */
	public boolean isContainer() {
		return false;
	}

	// geometry

	public int getX() {
		return x;
	}

	public int getY() {
		return y;
	}

	public void setX(int x) {
		int dx = x - this.x;
		this.x = x;
		children.forEach(child -> child.setX(child.getX() + dx));
	}

	public void setY(int y) {
		int dy = y - this.y;
		this.y = y;
		children.forEach(child -> child.setY(child.getY() + dy));
	}

	/**
	 * The width set, or the extent of the children with the gap around them if that is more.
	 */
	public int getWidth() {
		int extent = width;
		for (DiagramNode child : children) {
			extent = Math.max(extent, child.getRight() - getX() + gap());
		}
		return extent;
	}

	public int getHeight() {
		int extent = height;
		for (DiagramNode child : children) {
			extent = Math.max(extent, child.getBottom() - getY() + gap());
		}
		return extent;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	public int getRight() {
		return getX() + getWidth();
	}

	public int getBottom() {
		return getY() + getHeight();
	}

	public Rectangle getBounds() {
		return new Rectangle(getX(), getY(), getWidth(), getHeight());
	}

	/**
	 * Whether the point, relative to this node's top left corner, hits the node.
	 */
	protected boolean containsPoint(RenderContext context, int x, int y) {
		return x >= 0 && y >= 0 && x < getWidth() && y < getHeight();
	}

	// rendering

	protected abstract void prepare(RenderContext context);

	public void prepareFigure(FigureRenderContext context) {
		renderContext = context;
	}

	public FigureRenderContext getRenderContext() {
		return renderContext;
	}

	/**
	 * Paints the node with its top left corner at the origin of the GC.
	 */
	public void paint(GC gc) {
		paintChildren(gc);
	}

	public void paintChildren(GC gc) {
		for (DiagramNode child : children) {
			Transform transform = new Transform(gc.getDevice());
			try {
				gc.getTransform(transform);
				transform.translate(child.getX() - getX(), child.getY() - getY());
				gc.setTransform(transform);
				child.paint(gc);
				transform.translate(getX() - child.getX(), getY() - child.getY());
				gc.setTransform(transform);
			} finally {
				transform.dispose();
			}
		}
	}

	public Display getDisplay() {
		return getRenderContext().getDisplay();
	}

	public Color getBackgroundColor() {
		return getRenderContext().getBackground();
	}

	public Color getPaletteColor(int index) {
		return getRenderContext().getPaletteColor(index);
	}

	public int getUnitSize() {
		return getRenderContext().getUnitSize();
	}

	public void prepareGc(GC gc) {
		gc.setFont(getRenderContext().getFont());
	}

	public Point measureText(String text) {
		GC gc = new GC(getDisplay());
		try {
			prepareGc(gc);
			return gc.textExtent(text, SWT.DRAW_DELIMITER | SWT.DRAW_TAB);
		} finally {
			gc.dispose();
		}
	}

	// children

	/**
	 * Adds a prepared child at this node's top left corner and widens this node to hold it.
	 */
	public <T extends DiagramNode> T add(T child) {
		child.context = context;
		child.setParent(this);
		child.prepare(getRenderContext());
		child.setX(getX());
		child.setY(getY());
		children.add(child);
		return child;
	}

	public IconFigure addIcon(String path) {
		IconFigure icon = add(new IconFigure(this));
		icon.loadIcon(path);
		return fit(icon);
	}

	public GroupNode addText(String text) {
		GroupNode line = add(context.getFactory().createGroupNode(this));
		line.setText(text);
		return fit(line);
	}

	public CaptionFigure addDuration(long duration) {
		CaptionFigure caption = add((CaptionFigure)context.getFactory().createArrowNode(this));
		caption.setValue(duration);
		return fit(caption);
	}

	private <T extends DiagramNode> T fit(T child) {
		setWidth(Math.max(getWidth(), child.getWidth() + 2 * gap()));
		layoutChildren();
		return child;
	}

	private int gap() {
		return this instanceof CompositeFeatureSet composite ? composite.getGap() : 0;
	}

	public void setMinWidth(int minWidth) {
		setWidth(Math.max(getWidth(), minWidth));
	}

	/**
	 * Centres the children horizontally.
	 */
	public void layoutChildren() {
		for (DiagramNode child : children) {
			child.setX(getX() + (getWidth() - child.getWidth()) / 2);
		}
	}
}
