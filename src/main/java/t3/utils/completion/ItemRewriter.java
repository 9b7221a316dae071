package t3.utils.completion;

/**
 * Rewrites the insert text of a proposal; null leaves it unchanged.
 */
@FunctionalInterface
public interface ItemRewriter {
  RewriteEdit process(String key, String type, String signature, String newKey, int replacementStart, int caretOffset);

  /** Feeds this rewriter's edit (or the unchanged input) into the next one. */
  default ItemRewriter andThen(ItemRewriter next) {
    return (key, type, signature, newKey, replacementStart, caretOffset) -> {
      RewriteEdit edit = process(key, type, signature, newKey, replacementStart, caretOffset);
      if (edit == null) {
        edit = new RewriteEdit(newKey, replacementStart, caretOffset);
      }
      RewriteEdit after = next.process(key, type, signature, edit.getText(), edit.getReplacementStart(),
          edit.getCaretOffset());
      return after != null ? after : edit;
    };
  }
}
