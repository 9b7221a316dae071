package t3.utils.typescript;

/**
 * The TypeScript request was cancelled.
 */
public class TypeScriptCancelledException extends TypeScriptException {
  public TypeScriptCancelledException() {
    super("TypeScript completion was cancelled");
  }
}
