/*
 * An action run by a shortcut, returning true when it handled the key.
 */
package t3.utils.shortcut;

@FunctionalInterface
public interface ShortcutAction {
    boolean run();
}
