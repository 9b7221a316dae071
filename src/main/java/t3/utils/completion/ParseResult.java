/*
 * Holds what the parser stage of completion produced: the typed prefix, the parse context, the
 * component node, the completion items, and whether TypeScript's completions are wanted, all set
 * once.
 */
package t3.utils.completion;

import java.util.List;

/**
 * What the parser stage of completion found.
 */
public class ParseResult {
  public final boolean includeTypeScript;
  public final String prefix;
  public final ParseContext context;
  public final AstNode component;
  public final List<CompletionItem> items;

  public ParseResult(boolean includeTypeScript, String prefix, ParseContext context, AstNode component,
      List<CompletionItem> items) {
    this.includeTypeScript = includeTypeScript;
    this.prefix = prefix;
    this.context = context;
    this.component = component;
    this.items = items;
  }
}
