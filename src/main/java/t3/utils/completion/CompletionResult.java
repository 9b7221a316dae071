package t3.utils.completion;

import java.util.List;

/**
 * The proposals at a caret: the typed prefix, the name under the caret, and whether a proposal
 * replaces the whole name or only the prefix.
 */
public class CompletionResult {
  private final String prefix;
  private final String name;
  private final boolean replacing;
  private final int offset;
  private final List<CompletionItem> items;

  public CompletionResult(String prefix, String name, boolean replacing, int offset, List<CompletionItem> items) {
    this.prefix = prefix;
    this.name = name;
    this.replacing = replacing;
    this.offset = offset;
    this.items = items;
  }

  public String getPrefix() {
    return prefix;
  }

  public String getName() {
    return name;
  }

  public boolean isReplacing() {
    return replacing;
  }

  public int getOffset() {
    return offset;
  }

  public List<CompletionItem> getItems() {
    return items;
  }
}
