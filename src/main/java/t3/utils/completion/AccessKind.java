package t3.utils.completion;

/**
 * Whether the caret is in the brackets of an index or in the arguments of a call.
 */
public enum AccessKind {
  IndexAccess, FunctionCall
}
