package t3.utils.completion;

import t3.utils.shell.grammar.antlr.ShellParser.IndexContext;

/**
 * An index name[...], with the parse context of its brackets.
 */
public class IndexNode extends AstNode {
  private final IndexContext index;

  IndexNode(String name, int start, AstNode parent, IndexContext index) {
    super(name, start, parent);
    this.index = index;
  }

  public IndexContext getIndex() {
    return index;
  }

  @Override
  public String toString() {
    return getName() + "[]";
  }
}
