package t3.utils.operations;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.viewers.StyledString;
import org.eclipse.swt.graphics.Image;

/**
 * A row of the operations tree: an operation or one of its sub-steps, with its text and children.
 */
public class OperationItem {

	private final Object value;
	private final OperationItem parent;
	private final List<OperationItem> children = new ArrayList<>();
	private final List<String> history = new ArrayList<>();
	private StyledString text = new StyledString();
	private Image image;

	public OperationItem(Object value) {
		this(null, value);
	}

	/**
	 * Adds the new row to the parent's children.
	 */
	public OperationItem(OperationItem parent, Object value) {
		this.parent = parent;
		this.value = value;
		if (parent != null) {
			parent.children.add(this);
		}
	}

	public Object getValue() {
		return value;
	}

	/**
	 * The row's operation, or the operation that a sub-step row belongs to.
	 */
	public Operation getOperation() {
		if (value instanceof Operation operation) {
			return operation;
		}
		return parent != null ? parent.getOperation() : null;
	}

	public StyledString getStyledText() {
		return text;
	}

	public void setText(StyledString text) {
		this.text = text;
	}

	/**
	 * Shows the line and keeps it in the row's history.
	 */
	public void appendText(String line) {
		history.add(line);
		text = new StyledString(line);
	}

	/**
	 * The row's history, one line each, or its text when it has none.
	 */
	public String getText() {
		return history.isEmpty() ? text.getString() : String.join("\n", history);
	}

	public void setImage(Image image) {
		this.image = image;
	}

	public Object[] children() {
		return children.toArray();
	}

	public OperationItem parent() {
		return parent;
	}

	public void removeChild(OperationItem child) {
		children.remove(child);
	}

	public boolean hasChildren() {
		return !children.isEmpty();
	}
}
