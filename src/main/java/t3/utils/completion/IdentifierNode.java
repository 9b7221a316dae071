/*
 * A chain link that is a bare name; create makes one with no link before it.
 */
package t3.utils.completion;

/**
 * A plain name.
 */
public class IdentifierNode extends AstNode {
  IdentifierNode(String name, int start, AstNode parent) {
    super(name, start, parent);
  }

  public static IdentifierNode create(String name, int start) {
    return new IdentifierNode(name, start, null);
  }
}
