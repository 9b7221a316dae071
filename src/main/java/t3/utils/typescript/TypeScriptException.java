package t3.utils.typescript;

/**
 * A failure of the TypeScript language service.
 */
public class TypeScriptException extends Exception {
  public TypeScriptException(String message) {
    super(message);
  }

  public TypeScriptException(String message, Throwable cause) {
    super(message, cause);
  }
}
