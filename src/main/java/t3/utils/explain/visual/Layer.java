package t3.utils.explain.visual;

import java.util.ArrayList;
import java.util.List;

/**
 * The laid-out nodes of a diagram, with the size that holds them and hit-testing.
 */
public class Layer {

	private final List<DiagramNode> nodes = new ArrayList<>();

	public void add(DiagramNode node) {
		nodes.add(node);
	}

	public List<DiagramNode> getNodes() {
		return nodes;
	}

	public int getWidth() {
		return Math.max(1, nodes.stream().mapToInt(DiagramNode::getRight).max().orElse(0));
	}

	public int getHeight() {
		return Math.max(1, nodes.stream().mapToInt(DiagramNode::getBottom).max().orElse(0));
	}

	/**
	 * The innermost node at the point that carries a feature, or else the outermost node there;
	 * null where no node is. Later nodes lie above earlier ones.
	 */
	public DiagramNode getNodeAt(NodeLayer nodeLayer, int x, int y) {
		for (int i = nodes.size() - 1; i >= 0; i--) {
			DiagramNode hit = hit(nodeLayer, nodes.get(i), x, y);
			if (hit != null) {
				return hit;
			}
		}
		return null;
	}

	private DiagramNode hit(NodeLayer nodeLayer, DiagramNode node, int x, int y) {
		List<DiagramNode> children = node.getChildren();
		for (int i = children.size() - 1; i >= 0; i--) {
			DiagramNode hit = hit(nodeLayer, children.get(i), x, y);
			if (hit != null && (hit.getFeature() != null || node.isContainer())) {
				return hit;
			}
		}
		boolean inside = node.containsPoint(nodeLayer.getRenderContext(), x - node.getX(), y - node.getY());
		return inside && !node.isContainer() ? node : null;
	}
}
