/*
 * Shows a rendered explain diagram in a scrollable SWT composite and turns pointer activity over
 * it into hover highlights, tooltips and context menus. Layers size it with setImageSize, queue
 * pre-drawn pictures with addOverlay, then call renderImage, which paints background and overlays
 * into one Image and resizes the inner canvas so the scroll area fits it. The paint listener
 * copies that image onto the canvas, with the hovered node's bounds filled underneath. Mouse
 * movement resolves the node under the pointer to its nearest Hoverable ancestor, and the menu and
 * fragment actions work on that node.
 */
package t3.utils.plan.view;

import java.util.ArrayList;
import java.util.List;

import org.bson.Document;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Menu;

import t3.utils.Diagnostics;
import t3.utils.Feature;
import t3.utils.explain.visual.DocumentNode;
import t3.utils.explain.visual.FeatureSet;
import t3.utils.explain.visual.InfoFeature;
import t3.utils.explain.visual.DiagramNode;
import t3.utils.explain.figure.TextLayer;
import t3.utils.gui.AcceleratorWidget;
import t3.utils.gui.ColorUtils;
import t3.utils.gui.dialogs.InfoDialog;
import t3.utils.gui.icons.Icon;
import t3.utils.gui.icons.IconCache;
import t3.utils.gui.theming.Theme;
import t3.utils.gui.theming.ThemeManager;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import t3.utils.swt.SwtHelper;

public class ExplainCanvas extends DocumentNode {

	/**
	 * Inner composite holding the picture; its bounds set the scrollable extent of the surrounding
	 * ScrolledComposite.
	 */
	private Composite canvas;
	private int imageWidth;
	private int imageHeight;

	/**
	 * Rendered diagram; null until renderImage runs and again after clearImage, and the paint
	 * listener draws nothing while it is null.
	 */
	private Image image = null;
	private GC gc = null;
	/**
	 * Nearest Hoverable node under the pointer, or null; read by the paint listener and the menu
	 * actions.
	 */
	private DiagramNode hoveredNode = null;
	private final Color highlightColor;
	/**
	 * Package-private so ImageDrawer paints the image background in the same colors.
	 */
	final Color textColor;
	final Color backgroundColor;

	/**
	 * Images painted at fixed positions into the next rendered image by ImageDrawer; clearImage
	 * disposes and drops them together with the image.
	 */
	List<PlacedImage> overlays = new ArrayList<>();

	public ExplainCanvas(Composite parent) {
		super(parent);

		// colors

		textColor = Theme.getColor("text", Display.getCurrent().getSystemColor(SWT.COLOR_BLACK));
		// Theme colors apply only while theming is active; otherwise plain white with a light blue
		// hover fill.
		if (ThemeManager.INSTANCE.isActive()) {
			backgroundColor = Theme.getColor("secondary-background");
			highlightColor = Theme.getColor("tertiary-background");
		} else {
			backgroundColor = parent.getDisplay().getSystemColor(SWT.COLOR_WHITE);
			highlightColor = ColorUtils.rgb(223, 241, 255);
		}

		// composite

	    ScrolledComposite scrolledArea = createScrollArea(parent);
	    canvas = createCanvas(scrolledArea);

	    // add canvas to the composite

		scrolledArea.setContent(canvas);
	}

	private ScrolledComposite createScrollArea(Composite parent) {
		// create the scrolling composite

		ScrolledComposite scrolledArea = new ScrolledComposite(parent, SWT.H_SCROLL | SWT.V_SCROLL);
		// Zero size hints with grab on both axes let the area take the space the grid gives it
		// rather than growing the parent to the diagram's size.
		scrolledArea.setLayoutData(
				GridDataFactory.fillDefaults().align(SWT.FILL, SWT.FILL).
						span(1, 1).grab(true, true).hint(0, 0).create());

		scrolledArea.setLayout(GridLayoutFactory.fillDefaults().numColumns(1).equalWidth(false).
				margins(0, 0).spacing(0, 0).extendedMargins(0, 0, 0, 0).create());
		scrolledArea.setMinSize(parent.computeSize(SWT.DEFAULT, SWT.DEFAULT));
		scrolledArea.setBackground(backgroundColor);
		scrolledArea.setForeground(textColor);

		return scrolledArea;
	}

	private Composite createCanvas(Composite parent) {
		Composite canvas = new Composite(parent, SWT.NONE);
		// Repaints only the damaged rectangle: background first, then the hover fill, then the
		// matching part of the image on top.
		canvas.addPaintListener(e -> {
			if (image != null) {
				GC gc = e.gc;
				gc.setBackground(backgroundColor);
				gc.setForeground(textColor);
				gc.fillRectangle(e.x, e.y, e.width, e.height);

				if (hoveredNode != null) {
					gc.setBackground(highlightColor);
					gc.fillRectangle(hoveredNode.getBounds());
				}

				// Source and destination rectangles are equal, so image pixels map one to one onto
				// canvas coordinates.
				gc.drawImage(image, e.x, e.y, e.width, e.height, e.x, e.y, e.width, e.height);
			}
		});

		canvas.addMouseMoveListener(e -> {
			Point point = canvas.toControl(canvas.toDisplay(e.x, e.y));
			updateHover(point.x, point.y);
		});
		canvas.addMouseListener(new CanvasMouseListener(this, canvas));

		// tooltip

		canvas.addMouseTrackListener(new TooltipTracker(this, canvas));

		return canvas;
	}

	/**
	 * Stores the size renderImage will use, collapses the canvas to zero so no stale scroll area
	 * remains, and frees the old image with its overlays.
	 */
	public void setImageSize(int width, int height) {
		// size changes

		imageWidth = width;
		imageHeight = height;
		
		// bounds updated after rendering also

		resetBounds();

		// clear image

		if (image != null) {
			clearImage();
		}
	}

	/**
	 * With no image nothing happens, so overlays queued before the first render are kept for it.
	 */
	private void clearImage() {
		if (image != null) {
			image.dispose();
			image = null;
			overlays.forEach(n -> n.getImage().dispose());
			overlays.clear();
		}
	}

	/**
	 * The canvas takes ownership of the image; clearImage disposes it.
	 */
	public void addOverlay(Image image, int x, int y) {
		overlays.add(new PlacedImage(image, x, y));
	}

	/**
	 * Uses the size from the last setImageSize; ImageDrawer fills the pixels with background and
	 * every queued overlay.
	 */
	public void renderImage() {
		image = new Image(getDisplay(), new ImageDrawer(this, backgroundColor), imageWidth, imageHeight);
		
		// update bounds

		updateBounds();
	}

    private void resetBounds() {
        // reset scroll bounds

		canvas.setBounds(0, 0, 0, 0);
    }

    /**
     * Needs a non-null image; redraw followed by update paints the resized canvas at once.
     */
    private void updateBounds() {
    	// determine scroll area

		canvas.setBounds(image.getBounds());

		// redraw

		canvas.redraw();
		canvas.update();
    }

    @Override
	public void dispose() {
		if (gc != null) gc.dispose();
		clearImage();
	}

	public Composite getCanvas() {
		return canvas;
	}

	public Display getDisplay() {
		return canvas.getDisplay();
	}

	// hovering

	private void updateHover(int x, int y) {
		DiagramNode node = findNodeAt(x, y);
		if (!(node instanceof Hoverable)) node = null;

		if (node != hoveredNode) {
			clearHover();
		}

		if (node == null) {
			return;
		}

		if (hoveredNode == null) {
			setHovered(node);
		}
	}

	/**
	 * Walks from the exact hit up the parent chain and returns the first Hoverable, or null when
	 * there is none.
	 */
	private DiagramNode findNodeAt(int x, int y) {
		DiagramNode node = hitTest(x, y);
		while (node != null && !(node instanceof Hoverable)) {
			node = node.getParent();
		}
		return node;
	}

	/**
	 * Needs a non-null hoveredNode; false means child controls are not repainted.
	 */
	private void redrawHovered() {
		Rectangle rect = hoveredNode.getBounds();
		canvas.redraw(rect.x, rect.y, rect.width, rect.height, false);
	}

	/**
	 * The area is redrawn before the field is cleared because redrawHovered reads it.
	 */
	final void clearHover() {
		if (hoveredNode != null) {
			redrawHovered();
			hoveredNode = null;
		}
	}

	private void setHovered(DiagramNode node) {
		// Assigned before the redraw so the queued repaint already shows the new highlight.
		hoveredNode = node;
		redrawHovered();
	}

	final void showContextMenu(int x, int y) {
		if (hoveredNode == null) {
			return;
		}

		// Copied so the menu actions use the node hovered when the menu opened, even if hover
		// moves on.
		final DiagramNode hovered = hoveredNode;
		final Menu menu = new Menu(canvas);

		if (hovered.getFeature() instanceof InfoFeature) {
			AcceleratorWidget.addMenuItem("What's this?", menu, e -> showInfo(hovered)).
				setImage(IconCache.get(Icon.Info));
		}

		if (hovered instanceof TextLayer) {
			AcceleratorWidget.addMenuItem("View original JSON fragment", menu, e -> viewFragment((TextLayer)hovered)).
				setImage(IconCache.get(Icon.DocumentView));
		}

		SwtHelper.showMenu(menu);
	}

	final void openFragment(int x, int y) {
		if (hoveredNode instanceof TextLayer) {
			viewFragment((TextLayer)hoveredNode);
		}
	}

	private void viewFragment(TextLayer box) {
		// Returns silently when the diagnostics check refuses the feature.
		if (!Diagnostics.isFeatureAvailable(getParent().getShell(), Feature.VISUAL_EXPLAIN)) {
			return;
		}
		Document fragment = box.getModel().getStage().getDocument();
		SwtHelper.showDocument(getParent().getShell(), fragment);
	}

	private void showInfo(DiagramNode node) {
		if (!Diagnostics.isFeatureAvailable(getParent().getShell(), Feature.VISUAL_EXPLAIN)) {
			return;
		}

		FeatureSet featureSet = node.getFeature();
		// Checked again because this method accepts any node.
		if (featureSet instanceof InfoFeature) {
			InfoDialog dialog = new InfoDialog(getParent().getShell(), ((InfoFeature)featureSet).getTitle(), ((InfoFeature)featureSet).getText());
			dialog.open();
		}
	}

	/**
	 * Returns the innermost node at the point, unlike findNodeAt; TooltipTracker uses it too.
	 */
	final DiagramNode hitTest(int x, int y) {
		return getContext().getRootLayer().getNodeAt(getContext().getNodeLayer(), x, y);
	}
}
