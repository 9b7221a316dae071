package t3.utils.explain.visual;

/**
 * A titled hint of a node: its text is the node's tooltip and, with the title, its explanation.
 */
public class EditTarget implements InfoFeature {

	private final String title;
	private final String text;

	public EditTarget(String title, String text) {
		this.title = title;
		this.text = text;
	}

	@Override
	public String getTitle() {
		return title;
	}

	@Override
	public String getText() {
		return text;
	}
}
