package t3.utils.completion;

import java.util.List;

/**
 * The call or index whose brackets hold the caret: its target and its arguments up to the one at
 * the caret, which is the component.
 */
public class MemberContext {
  private final AstNode target;
  private final AccessKind accessKind;
  private final List<AstNode> arguments;

  public MemberContext(AstNode target, AccessKind accessKind, List<AstNode> arguments) {
    this.target = target;
    this.accessKind = accessKind;
    this.arguments = arguments;
  }

  public AstNode getTarget() {
    return target;
  }

  public AccessKind getAccessKind() {
    return accessKind;
  }

  public List<AstNode> getArguments() {
    return arguments;
  }
}
