package t3.utils.completion;

/**
 * The rewritten insert text of a proposal, with its replacement start and caret offset.
 */
public class RewriteEdit {
  private final String text;
  private final int replacementStart;
  private final int caretOffset;

  public RewriteEdit(String text, int replacementStart, int caretOffset) {
    this.text = text;
    this.replacementStart = replacementStart;
    this.caretOffset = caretOffset;
  }

  public String getText() {
    return text;
  }

  public int getReplacementStart() {
    return replacementStart;
  }

  public int getCaretOffset() {
    return caretOffset;
  }
}
