package t3.utils.explain.visual;

/**
 * A point of a figure, in the figure's own coordinates.
 */
public class Point2D {

	public int x;
	public int y;

	public Point2D(int x, int y) {
		this.x = x;
		this.y = y;
	}
}
