package t3.utils.connectiontree;

import java.util.function.Consumer;

import org.eclipse.jface.viewers.StyledString;
import org.eclipse.swt.graphics.Color;

import t3.dataman.gui.StyledStrings;
import t3.utils.connman.ConnectionInfo;

/**
 * A node of the connection tree. Only databases keep a comment, label, favourite flag and colour; the other nodes
 * take the defaults below.
 */
public abstract class BaseNode {

	public abstract String getName();

	public String getComment() {
		return null;
	}

	public void setComment(String value) {
	}

	public String getLabel() {
		return null;
	}

	public void setLabel(String value) {
	}

	public Boolean getFavorite() {
		return null;
	}

	public void setFavorite(Boolean value) {
	}

	/**
	 * The open connection the node belongs to; null for nodes outside one.
	 */
	public ConnectionInfo getConnectionInfo() {
		return null;
	}

	public OpenConnectionNode getConnection() {
		return null;
	}

	public Color getColor() {
		return null;
	}

	public void setColor(Color color) {
	}

	/**
	 * Hands the node's details to the consumer; the default is the description.
	 */
	public void loadStats(Consumer lambda, boolean refresh) {
		lambda.accept(getDescription());
	}

	public boolean hasChildren() {
		return false;
	}

	/**
	 * Null for the roots of the tree.
	 */
	public BaseNode getParentNode() {
		return null;
	}

	/**
	 * The label and the comment, one a line.
	 */
	public StyledString getDescription() {
		StyledString text = new StyledString();
		if (getLabel() != null) {
			StyledStrings.appendLine(text, StyledStrings.labeled("Label:", getLabel()));
		}
		if (getComment() != null) {
			StyledStrings.appendLine(text, StyledStrings.labeled("Comment:", getComment()));
		}
		return text;
	}

	/**
	 * The name, the label in brackets when there is one, then the comment.
	 */
	public StyledString getStyledLabel() {
		String label = getLabel();
		return StyledStrings.withComment(label == null ? getName() : getName() + " [" + label + "]", getComment());
	}
}
