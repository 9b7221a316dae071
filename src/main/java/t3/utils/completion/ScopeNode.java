package t3.utils.completion;

import java.util.Set;

/**
 * A typed link of a resolved chain. A name at the root of the chain is a binding of the shell,
 * such as db.
 */
public class ScopeNode {
  private final String name;
  private final NodeKind kind;
  private final Set<String> types;
  private final ScopeNode previous;

  public ScopeNode(String name, NodeKind kind, Set<String> types, ScopeNode previous) {
    this.name = name;
    this.kind = kind;
    this.types = types;
    this.previous = previous;
  }

  public String getName() {
    return name;
  }

  public NodeKind getKind() {
    return kind;
  }

  public Set<String> getTypes() {
    return types;
  }

  public ScopeNode getPrevious() {
    return previous;
  }

  public boolean hasBinding() {
    return previous == null && kind == NodeKind.Identifier;
  }

  public String getBinding() {
    return hasBinding() ? name : null;
  }

  /** The dotted names of the chain, "" for none. */
  public static String pathOf(ScopeNode node) {
    if (node == null) {
      return "";
    }
    String before = pathOf(node.previous);
    return before.isEmpty() ? node.name : before + "." + node.name;
  }
}
