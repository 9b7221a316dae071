package t3.utils.completion;

import java.util.LinkedList;
import java.util.List;

/**
 * One link of a member chain such as a.b(c)[d], linked to the link before it.
 */
public abstract class AstNode {
  /** Where a node stands in an object literal of a call's argument. */
  public enum LiteralPosition {
    None, Key, Value
  }

  private final String name;
  private final int start;
  private final AstNode parent;
  boolean completable = true;
  LiteralPosition literalPosition = LiteralPosition.None;

  protected AstNode(String name, int start, AstNode parent) {
    this.name = name;
    this.start = start;
    this.parent = parent;
  }

  public String getName() {
    return name;
  }

  public int getStart() {
    return start;
  }

  public AstNode getParent() {
    return parent;
  }

  /** The first link of the chain. */
  public AstNode getHead() {
    return parent == null ? this : parent.getHead();
  }

  /** The links from the head to this one. */
  public List<AstNode> getPath() {
    LinkedList<AstNode> path = new LinkedList<>();
    for (AstNode node = this; node != null; node = node.parent) {
      path.addFirst(node);
    }
    return path;
  }

  /** False when a link of the chain is an expression that completion can't follow. */
  public boolean isCompletable() {
    return completable;
  }

  /** A free-standing name, not a member of something, takes the global proposals. */
  public boolean acceptsProposals() {
    return parent == null;
  }

  public LiteralPosition getLiteralPosition() {
    return literalPosition;
  }

  /** The part of the name before the caret. */
  public String getPrefix(int offset) {
    return name.substring(0, Math.max(0, Math.min(name.length(), offset - start)));
  }

  @Override
  public String toString() {
    return name;
  }
}
