package t3.utils.completion;

import java.util.List;

import t3.utils.completion.AstNode.LiteralPosition;

/**
 * Tells where the argument at the caret (the last one) stands in an object literal.
 */
public class ObjectLiteralUtils {
  public static boolean isElementObjectLiteralKey(List<AstNode> args) {
    return positionOf(args) == LiteralPosition.Key;
  }

  public static boolean isElementObjectLiteralField(List<AstNode> args) {
    return positionOf(args) == LiteralPosition.Value;
  }

  private static LiteralPosition positionOf(List<AstNode> args) {
    return args == null || args.isEmpty() ? LiteralPosition.None : args.get(args.size() - 1).getLiteralPosition();
  }
}
