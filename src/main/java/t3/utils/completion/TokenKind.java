package t3.utils.completion;

/**
 * What the caret sits in.
 */
public enum TokenKind {
  Code, SingleLineComment, MultiLineComment, UnterminatedSingleQuoteStringLiteral, UnterminatedDoubleQuoteStringLiteral
}
