package t3.utils.explain.visual;

/**
 * A node drawn into the rendered diagram.
 */
public interface Figure {

	void draw(DiagramNode node);
}
