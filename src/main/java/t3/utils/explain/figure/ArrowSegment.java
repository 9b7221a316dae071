package t3.utils.explain.figure;

/**
 * An {@link ArrowSegment} is a part of an {@link ArrowFigure} (the latter of which can combine many).
 * A segment can be horizontal or vertical
 * 
 *
 */
class ArrowSegment {
	
	/**
	 * These fields are public and are shifted in place when the owning figure pads for the
	 * arrowhead.
	 */
	public int x1, y1, x2, y2;
	final ArrowFigure owner;
	
	
	public ArrowSegment(ArrowFigure owner, int x1, int y1, int x2, int y2) {
		super();
		this.owner = owner;
		this.x1 = x1;
		this.y1 = y1;
		this.x2 = x2;
		this.y2 = y2;
	}

	public boolean isHorizontal() {
		// A zero-length segment is both horizontal and vertical, yet points in no direction.
		return y1 == y2;
	}

	public boolean isVertical() {
		return x1 == x2;
	}

	public boolean isPointingUp() {
		return isVertical() && y1 > y2;
	}

	public boolean isPointingDown() {
		return isVertical() && y1 < y2;
	}

	public boolean isPointingLeft() {
		return isHorizontal() && x1 > x2;
	}

	public boolean isPointingRight() {
		return isHorizontal() && x1 < x2;
	}

	public boolean touchesTop() {
		return y1 == 0 || y2 == 0;
	}

	public boolean touchesBottom() {
		// The bottom and right tests compare with the owner's current size, so they only hold once
		// the owner's width and height are set.
		return y1 == owner.getHeight()-1 || y2 == owner.getHeight()-1;
	}

	public boolean touchesLeft() {
		return x1 == 0 || x2 == 0;
	}

	public boolean touchesRight() {
		return x1 == owner.getWidth()-1 || x2 == owner.getWidth()-1;
	}

}
