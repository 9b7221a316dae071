package t3.utils.nodes;

/**
 * What a stored node is opened in: the tree view that shows it.
 */
public class TreeContext {

	private final Object view;

	public TreeContext(Object view) {
		this.view = view;
	}

	public Object getView() {
		return view;
	}
}
