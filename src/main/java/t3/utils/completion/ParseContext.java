/*
 * Works out what the caret at offset is in: a comment, a string or code, and, for code or a
 * string, which member chain and which enclosing call or index. create fills the tokens and
 * indexes every call and index rule, then analyse finds the caret token and builds the component.
 * findMemberContext scans back for the enclosing bracket. chainBefore walks back over '.' links,
 * recursing through element and indexElement. Both scans skip tokens that are not on the default
 * channel.
 */
package t3.utils.completion;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.antlr.v4.runtime.CommonTokenStream;
import org.antlr.v4.runtime.ParserRuleContext;
import org.antlr.v4.runtime.Token;
import org.antlr.v4.runtime.tree.ParseTree;

import t3.utils.completion.AstNode.LiteralPosition;
import t3.utils.shell.grammar.antlr.ShellLexer;
import t3.utils.shell.grammar.antlr.ShellParser.CallContext;
import t3.utils.shell.grammar.antlr.ShellParser.IndexContext;
import t3.utils.shell.grammar.antlr.ShellParser.ProgramContext;

/**
 * What stands at the caret: the kind of token, the member chain being typed (the component), the
 * call or index whose brackets hold it, and the tokens from the start of the statement to the
 * caret.
 */
public class ParseContext {
  private final List<Token> tokens;
  /**
   * Keyed by the index of each rule's first token, but looked up by the index of an opening
   * bracket, so a rule is found only when it starts at that bracket.
   */
  private final Map<Integer, CallContext> calls = new HashMap<>();
  private final Map<Integer, IndexContext> indexes = new HashMap<>();
  private final int offset;
  private TokenKind tokenKind = TokenKind.Code;
  private Token startToken;
  private Token stopToken;
  private AstNode component;
  private MemberContext memberContext;
  /**
   * Set false when a link before a '.' is not a name, call or index, or when its bracket has no
   * parse rule.
   */
  private boolean completable = true;

  private ParseContext(List<Token> tokens, int offset) {
    this.tokens = tokens;
    this.offset = offset;
  }

  public static ParseContext create(ProgramContext program, CommonTokenStream stream, int offset) {
    // fill makes getTokens hold every token up to EOF. collect must run before analyse, which
    // reads its maps.
    stream.fill();
    ParseContext context = new ParseContext(stream.getTokens(), offset);
    context.collect(program);
    context.analyse();
    return context;
  }

  public AstNode getComponent() {
    return component;
  }

  public TokenKind getTokenKind() {
    return tokenKind;
  }

  public Token getStartToken() {
    return startToken;
  }

  public Token getStopToken() {
    return stopToken;
  }

  public MemberContext getMemberContext() {
    return memberContext;
  }

  /** Whether a proposal replaces the whole name under the caret, the caret being inside it. */
  public boolean isReplacing() {
    // For example, name "find" at 8 with the caret at 10 gives 10 < 12, so the whole name is
    // replaced.
    return component != null && offset < component.getStart() + component.getName().length();
  }

  private void collect(ParseTree tree) {
    if (tree instanceof CallContext) {
      calls.put(((ParserRuleContext) tree).getStart().getTokenIndex(), (CallContext) tree);
    } else if (tree instanceof IndexContext) {
      indexes.put(((ParserRuleContext) tree).getStart().getTokenIndex(), (IndexContext) tree);
    }
    for (int i = 0; i < tree.getChildCount(); i++) {
      collect(tree.getChild(i));
    }
  }

  private void analyse() {
    int caret = -1;
    for (Token t : tokens) {
      // Picks the token containing the caret or ending right at it. In "db.", offset 2 picks "db"
      // and offset 3 picks '.'. Offset 0 picks none.
      if (t.getType() != Token.EOF && t.getStartIndex() < offset && offset <= t.getStopIndex() + 1) {
        caret = t.getTokenIndex();
      }
    }
    Token at = caret >= 0 ? tokens.get(caret) : null;
    int type = at != null ? at.getType() : Token.INVALID_TYPE;
    boolean inString = false;

    if (type == ShellLexer.SingleLineComment) {
      tokenKind = TokenKind.SingleLineComment;
    } else if (type == ShellLexer.MultiLineComment
        && (offset <= at.getStopIndex() || !at.getText().endsWith("*/") || at.getText().length() < 4)) {
      tokenKind = TokenKind.MultiLineComment;
    } else if (type == ShellLexer.UnterminatedDoubleQuoteStringLiteral
        || type == ShellLexer.UnterminatedSingleQuoteStringLiteral
        || (type == ShellLexer.StringLiteral && offset <= at.getStopIndex())) {
      // Inside a string the caret is as in a string that ends there.
      tokenKind = at.getText().startsWith("'") ? TokenKind.UnterminatedSingleQuoteStringLiteral
          : TokenKind.UnterminatedDoubleQuoteStringLiteral;
      inString = true;
    }
    if (tokenKind == TokenKind.SingleLineComment || tokenKind == TokenKind.MultiLineComment) {
      // In a comment, the component, the member context and the start and stop tokens all stay
      // null.
      return;
    }

    stopToken = at;
    startToken = statementStart(caret);

    int before;
    // before is the last token ahead of the component. It is the caret token itself, such as a
    // '.', when the component is an empty name at the caret.
    if (type == ShellLexer.Identifier) {
      component = new IdentifierNode(at.getText(), at.getStartIndex(), null);
      before = caret - 1;
    } else if (inString) {
      component = new IdentifierNode(at.getText().substring(1), at.getStartIndex() + 1, null);
      before = caret - 1;
    } else {
      component = new IdentifierNode("", offset, null);
      before = caret;
    }
    findMemberContext(before);
    if (!inString) {
      AstNode parent = chainBefore(before);
      if (parent != null) {
        component = new IdentifierNode(component.getName(), component.getStart(), parent);
      }
    } else if (component.literalPosition == LiteralPosition.Key) {
      splitDottedKey();
    }
    // Set again because the component may have been replaced after findMemberContext.
    component.literalPosition = position;
    component.completable = completable;
    if (memberContext != null) {
      memberContext = new MemberContext(memberContext.getTarget(), memberContext.getAccessKind(), List.of(component));
    }
  }

  /**
   * Stays None unless findMemberContext finds a call or index target.
   */
  private LiteralPosition position = LiteralPosition.None;

  /** A key such as "address.ci becomes the chain address -> ci. */
  private void splitDottedKey() {
    String name = component.getName();
    int start = component.getStart();
    // Only dots before the caret count. For example, "address.ci" at 5 with the caret at its end
    // gives dot 7, parent "address" at 5 and component "ci" at 13.
    int dot = name.substring(0, Math.min(name.length(), offset - start)).lastIndexOf('.');
    if (dot < 0) {
      return;
    }
    AstNode parent = null;
    int partStart = start;
    // The -1 limit keeps empty parts, so "a..b" makes an empty-named link.
    for (String part : name.substring(0, dot).split("\\.", -1)) {
      parent = new IdentifierNode(part, partStart, parent);
      partStart += part.length() + 1;
    }
    component = new IdentifierNode(name.substring(dot + 1), start + dot + 1, parent);
  }

  /** The first token of the statement at the caret, on the caret's line. */
  private Token statementStart(int caret) {
    Token start = null;
    for (int i = caret; i >= 0; i--) {
      Token t = tokens.get(i);
      String text = i == caret ? t.getText().substring(0, offset - t.getStartIndex()) : t.getText();
      // Stops at a ';' or at a non-default-channel token whose text holds a line break. It returns
      // the earliest code token seen, so in "x = 1; db.c" the start is db.
      if (";".equals(text) || t.getChannel() != Token.DEFAULT_CHANNEL && (text.contains("\n") || text.contains("\r"))) {
        break;
      }
      if (t.getChannel() == Token.DEFAULT_CHANNEL) {
        start = t;
      }
    }
    return start;
  }

  /**
   * Scans back from the component for the unclosed bracket of a call or an index, and tells where
   * the component stands in the innermost unclosed object or array literal.
   */
  private void findMemberContext(int from) {
    int depth = 0;
    String separator = null;
    String innermost = null;
    for (int i = from; i >= 0; i--) {
      Token t = tokens.get(i);
      String text = t.getText();
      if (t.getChannel() != Token.DEFAULT_CHANNEL) {
        continue;
      }
      boolean open = "(".equals(text) || "[".equals(text) || "{".equals(text);
      // Closing brackets raise depth and openers lower it, so balanced groups of any kind are
      // skipped.
      if (")".equals(text) || "]".equals(text) || "}".equals(text)) {
        depth++;
      } else if (open && depth > 0) {
        depth--;
      } else if (depth == 0 && innermost == null && separator == null && (":".equals(text) || ",".equals(text))) {
        separator = text;
      } else if (open) {
        // The first unclosed opener is the innermost one. Openers that are not after a name, such
        // as the '{' in find({, let the scan go on outward.
        innermost = innermost == null ? text : innermost;
        int nameIndex = previousCode(i - 1);
        if (nameIndex >= 0 && tokens.get(nameIndex).getType() == ShellLexer.Identifier && !"{".equals(text)) {
          // '(' yields a call target, while '[' yields only the name.
          AstNode target = "(".equals(text) ? element(nameIndex, i) : element(nameIndex, -1);
          if (target != null) {
            memberContext = new MemberContext(target,
                "(".equals(text) ? AccessKind.FunctionCall : AccessKind.IndexAccess, List.of());
          }
          break;
        }
      }
    }
    // For example, find({n: | gives Value, and find({a: 1, | hits ',' first, giving Key. innermost
    // is set before the target test, so a[| also gets Value.
    if (memberContext != null && "{".equals(innermost)) {
      position = ":".equals(separator) ? LiteralPosition.Value : LiteralPosition.Key;
    } else if (memberContext != null && "[".equals(innermost)) {
      position = LiteralPosition.Value;
    }
    component.literalPosition = position;
  }

  /** The chain link that ends before the token at index from, when a '.' stands there. */
  private AstNode chainBefore(int from) {
    // Without a '.', there is no parent, and completable stays as it was.
    int dot = previousCode(from);
    if (dot < 0 || !".".equals(tokens.get(dot).getText())) {
      return null;
    }
    int end = previousCode(dot - 1);
    String text = end >= 0 ? tokens.get(end).getText() : "";
    // element calls chainBefore again for its own link, so "db.c.find()." yields db -> c ->
    // find().
    if (end >= 0 && tokens.get(end).getType() == ShellLexer.Identifier) {
      return element(end, -1);
    }
    if (")".equals(text) || "]".equals(text)) {
      int open = matchingOpen(end);
      int nameIndex = previousCode(open - 1);
      if (open >= 0 && nameIndex >= 0 && tokens.get(nameIndex).getType() == ShellLexer.Identifier) {
        return ")".equals(text) ? element(nameIndex, open) : indexElement(nameIndex, open);
      }
    }
    // A literal, or a bracket with no name, before the dot lands here.
    completable = false;
    return null;
  }

  /** An identifier, or a call when open is the index of its '('. */
  private AstNode element(int nameIndex, int open) {
    Token nameToken = tokens.get(nameIndex);
    AstNode parent = chainBefore(nameIndex - 1);
    if (open < 0) {
      return new IdentifierNode(nameToken.getText(), nameToken.getStartIndex(), parent);
    }
    CallContext call = calls.get(open);
    if (call == null) {
      completable = false;
      return null;
    }
    return new CallNode(nameToken.getText(), nameToken.getStartIndex(), parent, call);
  }

  private AstNode indexElement(int nameIndex, int open) {
    Token nameToken = tokens.get(nameIndex);
    IndexContext index = indexes.get(open);
    if (index == null) {
      completable = false;
      return null;
    }
    return new IndexNode(nameToken.getText(), nameToken.getStartIndex(), chainBefore(nameIndex - 1), index);
  }

  /**
   * Returns the opener that brings depth back to zero, or -1. Bracket kinds are not paired.
   */
  private int matchingOpen(int close) {
    int depth = 0;
    for (int i = close; i >= 0; i--) {
      Token t = tokens.get(i);
      if (t.getChannel() != Token.DEFAULT_CHANNEL) {
        continue;
      }
      String text = t.getText();
      if (")".equals(text) || "]".equals(text) || "}".equals(text)) {
        depth++;
      } else if ("(".equals(text) || "[".equals(text) || "{".equals(text)) {
        if (--depth == 0) {
          return i;
        }
      }
    }
    return -1;
  }

  private int previousCode(int from) {
    // A from past the end is clamped, and a negative from gives -1.
    for (int i = Math.min(from, tokens.size() - 1); i >= 0; i--) {
      if (tokens.get(i).getChannel() == Token.DEFAULT_CHANNEL && tokens.get(i).getType() != Token.EOF) {
        return i;
      }
    }
    return -1;
  }
}
