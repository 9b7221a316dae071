package t3.utils.completion;

import java.util.regex.Pattern;

import org.antlr.v4.runtime.ParserRuleContext;
import org.antlr.v4.runtime.Token;
import org.antlr.v4.runtime.tree.TerminalNode;
import org.apache.commons.text.StringEscapeUtils;

import t3.utils.shell.grammar.antlr.ShellLexer;

/**
 * Names in shell code.
 */
public class NameUtils {
  private static final Pattern IDENTIFIER = Pattern.compile("[$_\\p{L}][$_\\p{L}\\p{N}]*");

  /**
   * The name an expression stands for when it is a single string literal (unquoted, also when not
   * terminated) or identifier; null otherwise, or when longer than maxLen.
   */
  public static String extractName(ParserRuleContext ctx, int maxLen) {
    if (ctx == null) {
      return null;
    }
    ParserRuleContext node = ctx;
    // expression -> atom -> token
    while (node.getChildCount() == 1 && node.getChild(0) instanceof ParserRuleContext) {
      node = (ParserRuleContext) node.getChild(0);
    }
    if (node.getChildCount() != 1 || !(node.getChild(0) instanceof TerminalNode)) {
      return null;
    }
    Token token = ((TerminalNode) node.getChild(0)).getSymbol();
    String text = token.getText();
    String name;
    switch (token.getType()) {
      case ShellLexer.Identifier:
        name = text;
        break;
      case ShellLexer.StringLiteral:
        name = StringEscapeUtils.unescapeEcmaScript(text.substring(1, text.length() - 1));
        break;
      case ShellLexer.UnterminatedDoubleQuoteStringLiteral:
      case ShellLexer.UnterminatedSingleQuoteStringLiteral:
        name = StringEscapeUtils.unescapeEcmaScript(text.substring(1));
        break;
      default:
        return null;
    }
    return name.length() > maxLen ? null : name;
  }

  public static boolean isIdentifier(String name) {
    return name != null && IDENTIFIER.matcher(name).matches();
  }
}
