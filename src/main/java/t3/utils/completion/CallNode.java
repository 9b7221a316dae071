package t3.utils.completion;

import t3.utils.shell.grammar.antlr.ShellParser.CallContext;

/**
 * A call name(...), with the parse context of its arguments.
 */
public class CallNode extends AstNode {
  private final CallContext call;

  CallNode(String name, int start, AstNode parent, CallContext call) {
    super(name, start, parent);
    this.call = call;
  }

  public CallContext getCall() {
    return call;
  }

  @Override
  public String toString() {
    return getName() + "()";
  }
}
