/*
 * One pending step of a chain resolution: a name, its node kind and the types known for it. The
 * two-argument constructor gives an empty type set.
 */
package t3.utils.completion;

import java.util.Collections;
import java.util.Set;

/**
 * A work item of CompletionProvider.resolveNode.
 */
public class StackEntry {
  public final String name;
  public final NodeKind kind;
  public final Set<String> types;

  public StackEntry(String name, NodeKind kind) {
    this(name, kind, Collections.emptySet());
  }

  public StackEntry(String name, NodeKind kind, Set<String> types) {
    this.name = name;
    this.kind = kind;
    this.types = types;
  }
}
