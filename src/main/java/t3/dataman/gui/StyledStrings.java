package t3.dataman.gui;

import org.eclipse.jface.viewers.StyledString;

/**
 * Building blocks for the styled texts of the tree and the details pane.
 */
public class StyledStrings {

	/**
	 * Appends the line, starting a new line when the text already holds something. An empty line adds nothing.
	 */
	public static void appendLine(StyledString text, StyledString line) {
		if (line == null || line.length() == 0) {
			return;
		}
		if (text.length() > 0) {
			text.append("\n");
		}
		text.append(line);
	}

	public static StyledString labeled(String label, String value) {
		StyledString text = new StyledString(label, StyledString.QUALIFIER_STYLER);
		return text.append(" ").append(value == null ? "" : value);
	}

	/**
	 * The text, followed by the comment in a pale style when there is one.
	 */
	public static StyledString withComment(String text, String comment) {
		StyledString result = new StyledString(text);
		if (comment != null && !comment.isEmpty()) {
			result.append("  " + comment, StyledString.DECORATIONS_STYLER);
		}
		return result;
	}

	/**
	 * The text with its first occurrence of the token replaced by the styled replacement.
	 */
	public static StyledString replace(String text, String token, StyledString replacement) {
		int at = text.indexOf(token);
		if (at < 0) {
			return new StyledString(text);
		}
		StyledString result = new StyledString(text.substring(0, at));
		result.append(replacement);
		return result.append(text.substring(at + token.length()));
	}

	/**
	 * A copy that can be appended to without changing the original; null gives an empty text.
	 */
	public static StyledString copy(StyledString text) {
		StyledString copy = new StyledString();
		return text == null ? copy : copy.append(text);
	}
}
