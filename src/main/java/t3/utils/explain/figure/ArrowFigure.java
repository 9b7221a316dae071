/*
 * Draws an arrow as a chain of horizontal and vertical segments with a filled head on the last
 * one. configure sets stroke width, color and style and derives the head size; setPoints then
 * turns the points into ArrowSegment objects, checks them, sizes the figure from the largest
 * coordinates and pads and shifts everything so stroke and head fit inside. paint strokes the
 * path, squares the ends of thick lines and draws the head in a translated coordinate system,
 * while containsPoint hit-tests padded segment boxes.
 */
package t3.utils.explain.figure;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Path;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.graphics.Transform;
import org.pmw.tinylog.Logger;

import t3.utils.explain.visual.DiagramNode;
import t3.utils.explain.visual.Point2D;
import t3.utils.explain.diagram.RenderContext;
import t3.utils.explain.diagram.cells.ArrowCell;
import t3.utils.explain.diagram.view.FeatureSet;
import t3.utils.explain.diagram.view.FigureRenderContext;

/**
 * An {@link ArrowFigure} is one or more straight line segments with arrow head on its last segment.
 * 
 * The segments must be horizontal or vertical, at least one of them must touch the left edge
 * and at least one of them must touch the top edge of the figure.
 */
public class ArrowFigure extends ArrowCell implements FeatureSet {
	
	public static final boolean debugEnabled = false;
	
	/**
	 * Segments in path order, each starting where the previous one ends; setPoints appends to it
	 * and offsetForHeads, paint and containsPoint read it.
	 */
	private List<ArrowSegment> segments = new ArrayList<>();
	
	private int lineWidth;
	private Color color;
	private int lineStyle;
	/**
	 * Side of the square that holds the arrowhead, derived from lineWidth in configure.
	 */
	private int headSize;
	
	
	public ArrowFigure(DiagramNode owner) {
		super(owner);
	}

	/**
	 * Call this before setPoints, because offsetForHeads reads lineWidth and headSize to pad the
	 * figure.
	 */
	public void configure(int lineWidth, Color color, int lineStyle) {
		this.lineWidth = lineWidth;
		this.color = color;
		this.lineStyle = lineStyle;
		
		this.headSize = computeHeadSize(lineWidth);
	}

	
	///////////////////////////////////////////////
	// Rendering code

	public void setPoints(Point2D... points) {
		// Order matters: offsetForHeads needs the width and height set by buildSegments for its
		// edge tests, and then grows them.
		buildSegments(points);
		offsetForHeads();
	}
	
	public int getLineWidth() {
		return lineWidth;
	}
	

	public int getHeadSize() {
		return headSize;
	}
	
	/**
	 * lineWidth plus the larger of 3*lineWidth and lineWidth+6: width 1 gives 8, width 2 gives 10,
	 * width 4 gives 16.
	 */
	public static int computeHeadSize(int lineWidth) {
		return lineWidth + Math.max(lineWidth*3, lineWidth+6);
	}
	
	/**
	 * Adds one stroke width on each side of the head, so width 2 gives 2*2+10 = 14.
	 */
	public static int computeTotalSize(int lineWidth) {
		return 2*lineWidth + computeHeadSize(lineWidth);
	}

	private void buildSegments(Point2D... points) {
		if (points.length < 2) throw new IllegalArgumentException("expected at least two arrow path points");
		
		for (int i=1; i<points.length; i++) {
			segments.add(new ArrowSegment(this, points[i-1].x, points[i-1].y, points[i].x, points[i].y));	
		}
		
		if (!(segments.stream().allMatch(segment -> segment.isHorizontal() || segment.isVertical()))) {
			throw new IllegalArgumentException("arrows support only horizontal and vertical segments");
		}
		
		// The path must reach x 0 and y 0, which anchors it to the figure's top-left corner.
		if (segments.stream().noneMatch(ArrowSegment::touchesLeft))
			throw new IllegalArgumentException("at least one point must have zero x coordinate");
		if (segments.stream().noneMatch(ArrowSegment::touchesTop))
			throw new IllegalArgumentException("at least one point must have zero y coordinate");
		
		// Width and height are the largest coordinate plus one, so points spanning x 0 to 40 give
		// width 41; touchesRight and touchesBottom compare against these values minus one.
		setWidth((int) segments.stream().map(segment -> Math.max(segment.x1, segment.x2)).reduce(Integer.MIN_VALUE, Integer::max)+1);
		setHeight((int) segments.stream().map(segment -> Math.max(segment.y1, segment.y2)).reduce(Integer.MIN_VALUE, Integer::max)+1);
		
		if (segments.stream().noneMatch(ArrowSegment::touchesBottom) || segments.stream().noneMatch(ArrowSegment::touchesRight)) 
			throw new IllegalArgumentException("this should not happen, but we check anyway");;
	}
	
	private void offsetForHeads() {
		int offsetN = 0, offsetS=0, offsetE=0, offsetW=0;
		
		// The last segment carries the head, so it reserves headSize across its line instead of
		// lineWidth.
		ArrowSegment lastSegment = segments.get(segments.size()-1);
		
		// The loop runs before the size changes, because touchesRight and touchesBottom compare
		// against the current width and height.
		for (ArrowSegment segment: segments) {
			
			int size = segment == lastSegment ? headSize : lineWidth;
			
			if (segment.isHorizontal()) {
				// size/2 pixels go before the centre line and size-size/2-1 after it, plus the
				// centre pixel: a lone horizontal last segment with headSize 10 gives offsetN 5
				// and offsetS 4, turning height 1 into 10.
				if (segment.touchesTop()) offsetN = size/2;
				if (segment.touchesBottom()) offsetS = size - size/2 - 1;
			}

			if (segment.isVertical()) {
				if (segment.touchesLeft()) offsetW = size/2;
				if (segment.touchesRight()) offsetE = size - size/2 - 1;
			}
		}

		// adjust size accordingly
		if (offsetW + offsetE > 0) 
			setWidth(getWidth() + offsetW + offsetE);
		if (offsetN + offsetS > 0) 
			setHeight(getHeight() + offsetN + offsetS);
		
		// offset all the points
		for (ArrowSegment s: segments) {
			// Only the west and north offsets move points; the east and south padding only extends
			// the size.
			s.x1 += offsetW;
			s.y1 += offsetN;
			s.x2 += offsetW;
			s.y2 += offsetN;
		}
	}
	

	@Override
	public void paint(GC gc) {
		ArrowSegment firstSegment = segments.get(0);
		ArrowSegment lastSegment = segments.get(segments.size()-1);

		// draw main line
		Path linePath = new Path(getDisplay()); 
		try {
			linePath.moveTo(firstSegment.x1, firstSegment.y1);
			for (ArrowSegment segment: segments)
				linePath.lineTo(segment.x2, segment.y2);
			
			// render it
			gc.setForeground(color);
			gc.setLineStyle(lineStyle);
			gc.setLineWidth(lineWidth);
			
			gc.drawPath(linePath);
			
		} finally {
			linePath.dispose();
		}
		
		// draw the end caps of the first and last segments
		if (lineWidth > 1) {
			// Each cap is a one-pixel line across the stroke covering exactly lineWidth pixels,
			// from -lineWidth/2 to lineWidth-lineWidth/2-1 around the end point; width 4 spans -2
			// to +1.
			gc.setLineWidth(1);
			for (ArrowSegment segment: segments) {
				if (segment == firstSegment) {
					if (segment.isVertical()) {
						// horizontal cap
						gc.drawLine(segment.x1-lineWidth/2, segment.y1, segment.x1+lineWidth-lineWidth/2-1, segment.y1);
					}
					else if (segment.isHorizontal()) {
						// vertical cap
						gc.drawLine(segment.x1, segment.y1-lineWidth/2, segment.x1, segment.y1+lineWidth-lineWidth/2-1);
					}
				}
				
				if (segment == lastSegment) {
					if (segment.isVertical()) {
						// horizontal cap
						gc.drawLine(segment.x2-lineWidth/2, segment.y2, segment.x2+lineWidth-lineWidth/2-1, segment.y2);
					}
					else if (segment.isHorizontal()) {
						gc.drawLine(segment.x2, segment.y2-lineWidth/2, segment.x2, segment.y2+lineWidth-lineWidth/2-1);
					}
				}
			}
			
		}
		
		// draw arrowhead at last segment
		Transform tx = new Transform(getDisplay());
		try {
			int lastX = lastSegment.x2;
			int lastY = lastSegment.y2;
			
			if (lastSegment.isPointingDown()) {
				// Places the headSize square so its far edge lies on the end point and it is
				// centred across the line: headSize 10 ending at (20,30) pointing down covers x
				// 15..24, y 21..30.
				tx.translate(lastX-headSize / 2, lastY-headSize+1);
			}
			else if (lastSegment.isPointingRight()) {
				tx.translate(lastX-headSize+1, lastY-headSize/2);
			}
			else if (lastSegment.isPointingUp()) {
				tx.translate(lastX-headSize/2, lastY);
			}
			else if (lastSegment.isPointingLeft()) {
				tx.translate(lastX, lastY-headSize/2);
			}

			gc.setTransform(tx);

			// draw surrounding background 
			Path bgPath = new Path(getDisplay());
			try {
				// Filling the square with the background first hides the line end under the head.
				bgPath.moveTo(0, 0);
				bgPath.lineTo(headSize, 0);
				bgPath.lineTo(headSize, headSize);
				bgPath.lineTo(0, headSize);
				
				gc.setBackground(getBackgroundColor());
				gc.fillPath(bgPath);
			}
			finally {
				bgPath.dispose();
			}
			
			// draw arrow head
			Path headPath = new Path(getDisplay());
			try {
				int x1 = 0, y1 = 0, x2 = 0, y2 = 0, x3 = 0, y3 = 0, x4 = 0, y4 = 0;

				// offset is 1 for odd head sizes and narrows the tip: pointing down, headSize 10
				// puts the tip from x 4 to 6, headSize 11 from x 5 to 6.
				int offset = headSize % 2;
				
				if (lastSegment.isPointingDown()) {
					// Each case traces a trapezoid whose wide base is the square's back edge and
					// whose narrow tip sits on the edge at the end point; filling joins the last
					// corner back to the first.
					x1 = 0; y1 = 0;
					x2 = headSize; y2 = 0;
					
					x3 = headSize / 2 + 1; y3 = headSize;
					x4 = headSize / 2 -1 + offset; y4 = headSize;
				}
				else if (lastSegment.isPointingRight()) {
					x1 = 0; y1 = headSize;
					x2 = 0; y2 = 0;
					
					x3 = headSize; y3 = headSize / 2 - 1 + offset;
					x4 = headSize; y4 = headSize / 2 + 1;
				}
				else if (lastSegment.isPointingUp()) {
					x1 = headSize; y1 = headSize;
					x2 = 0; y2 = headSize;
					
					x3 = headSize / 2 - 1 + offset; y3 = 0;
					x4 = headSize / 2 + 1; y4 = 0;
				}
				else if (lastSegment.isPointingLeft()) {
					x1 = headSize; y1 = 0;
					x2 = headSize; y2 = headSize;
					
					x3 = 0; y3 = headSize / 2 + 1; 
					x4 = 0; y4 = headSize / 2 - 1 + offset; 
				}
				
				headPath.moveTo(x1, y1);
				headPath.lineTo(x2, y2);
				headPath.lineTo(x3, y3);
				headPath.lineTo(x4, y4);

				// render it
				gc.setAntialias(SWT.ON);
				gc.setBackground(color);
				gc.fillPath(headPath);
			} 
			finally {
				headPath.dispose();
			}
			
			// Resets the transform so later drawing on this GC is not shifted.
			gc.setTransform(null);
		}
		finally {
			tx.dispose();
		}
	}

	@Override
	public void prepare(RenderContext context) {
		// The cast means any RenderContext other than a FigureRenderContext fails with
		// ClassCastException.
		prepareFigure((FigureRenderContext) context);
	}

	@Override
	protected boolean containsPoint(RenderContext context, int x, int y) {
		for (ArrowSegment segment: segments) {
			// Each segment's bounding box is padded; with lineWidth 2 and unitSize 10, a segment
			// from (10,5) to (30,5) gives the rectangle x 3, y -2, width 32, height 12.
			Rectangle rect = new Rectangle(
				Math.min(segment.x1, segment.x2)-getLineWidth()-getUnitSize()/2, 
				Math.min(segment.y1, segment.y2)-getLineWidth()-getUnitSize()/2, 
				Math.abs(segment.x2-segment.x1)+getLineWidth()+getUnitSize(), 
				Math.abs(segment.y2-segment.y1)+getLineWidth()+getUnitSize()
			);
			
			if (rect.contains(x, y))
				return true;
		}
		
		return false;
	}
	

	
	private void dumpSegments(String title) {
		Logger.debug("------- {} {width=}, {height=}", title, getWidth(), getHeight());
		for (ArrowSegment segment: segments)
			Logger.debug("{x1=}, {y1=}, {x2=}, {y2=}", segment.x1, segment.y1, segment.x2, segment.y2);
		Logger.debug("------- {}", title);
	}
	
}
