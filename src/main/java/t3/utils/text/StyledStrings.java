package t3.utils.text;

import org.eclipse.jface.viewers.StyledString;

/**
 * Helpers for JFace styled strings.
 */
public class StyledStrings {
  /** The text with its first occurrence of token replaced by the styled replacement. */
  public static StyledString replace(String text, String token, StyledString replacement) {
    int at = text.indexOf(token);
    if (at < 0) {
      return new StyledString(text);
    }
    StyledString result = new StyledString(text.substring(0, at));
    result.append(replacement);
    result.append(text.substring(at + token.length()));
    return result;
  }
}
