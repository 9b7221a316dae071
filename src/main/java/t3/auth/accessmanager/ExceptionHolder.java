/*
 * Wraps a Throwable so it can serve as the error value of a Failure result.
 */
package t3.auth.accessmanager;

public class ExceptionHolder {
    private final Throwable cause;

    public ExceptionHolder(Throwable ex) {
        this.cause = ex;
    }

    public Throwable getCause() {
        return cause;
    }
}
