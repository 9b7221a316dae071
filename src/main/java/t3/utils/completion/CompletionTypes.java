package t3.utils.completion;

import java.util.Set;

/**
 * Completion types.
 */
public class CompletionTypes {
  /** Types whose items are inserted as calls or snippets. */
  public static final Set<String> FUNCTION_TYPES = Set.of("function", "snippet");
}
