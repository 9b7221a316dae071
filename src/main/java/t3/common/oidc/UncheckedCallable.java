/*
 * Runs a callable that may throw. Any checked exception is wrapped in a RuntimeException that
 * keeps it as the cause.
 */
package t3.common.oidc;

@FunctionalInterface
public interface UncheckedCallable {
    Object runUnsafe() throws Exception;

    static Object call(UncheckedCallable callable) {
        try {
            return callable.runUnsafe();
        } catch(Exception e) {
            throw new RuntimeException(e);
        }
    }
}
