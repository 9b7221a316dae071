/*
 * Holds one proposal: display and insertion data fixed at construction, plus a global flag and
 * keywords that can change. withKeywords returns a copy instead of changing the item. matches is
 * the test the popup uses to keep or drop the item as the user types.
 */
package t3.utils.completion;

import java.util.Collections;
import java.util.List;

import org.eclipse.jface.viewers.StyledString;

/**
 * One proposal. The text replaces the editor's text from the result's replacement start moved by
 * replacementStart; caretOffset counts back from the end of the inserted text.
 */
public class CompletionItem {
  private final String key;
  private final String type;
  private final String signature;
  private final String description;
  private final String text;
  private final StyledString label;
  private final int replacementStart;
  private final int caretOffset;
  /**
   * Not final: it is set after construction and carried over by withKeywords.
   */
  private boolean global;
  private List<String> keywords = Collections.emptyList();

  public CompletionItem(String key, String type, String signature, String description, String text,
      StyledString label, int replacementStart, int caretOffset) {
    this.key = key;
    this.type = type;
    this.signature = signature;
    this.description = description;
    this.text = text;
    this.label = label;
    this.replacementStart = replacementStart;
    this.caretOffset = caretOffset;
  }

  public void setGlobal(boolean global) {
    this.global = global;
  }

  /**
   * Returns a new item with the same fields and global flag, and this item keeps its own keywords.
   */
  public CompletionItem withKeywords(List<String> keywords) {
    CompletionItem copy = new CompletionItem(key, type, signature, description, text, label, replacementStart,
        caretOffset);
    copy.global = global;
    copy.keywords = keywords;
    return copy;
  }

  public String getKey() {
    return key;
  }

  public String getType() {
    return type;
  }

  public String getDescription() {
    return description;
  }

  public String getText() {
    return text;
  }

  public StyledString getLabel() {
    // Without a styled label, the plain key is shown.
    return label != null ? label : new StyledString(key);
  }

  public int getReplacementStart() {
    return replacementStart;
  }

  public int getCaretOffset() {
    return caretOffset;
  }

  public boolean isGlobal() {
    return global;
  }

  /** Whether the item's key or one of its keywords starts with the prefix, ignoring case. */
  public boolean matches(String prefix) {
    // regionMatches compares prefix.length() characters, so it is false when the prefix is longer
    // than the key, and an empty prefix matches every item. For example, key "find" matches "FI"
    // but not "finds".
    if (key.regionMatches(true, 0, prefix, 0, prefix.length())) {
      return true;
    }
    return keywords.stream().anyMatch(k -> k.regionMatches(true, 0, prefix, 0, prefix.length()));
  }
}
