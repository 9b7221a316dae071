/*
 * Decides whether a key code plus modifier mask is accepted.
 */
package t3.utils.shortcut;

@FunctionalInterface
public interface KeyMatcher {
    boolean matches(int keyCode, int stateMask);
}
