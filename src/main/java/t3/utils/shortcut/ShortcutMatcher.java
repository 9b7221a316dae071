/*
 * Matches a key press against every key combination of a binding, accepting any of them.
 */
package t3.utils.shortcut;

class ShortcutMatcher implements KeyMatcher {
    private final KeyBindingIds shortcut;

    ShortcutMatcher(KeyBindingIds shortcut) {
        this.shortcut = shortcut;
    }

    @Override
    public boolean matches(int keyCode, int modifiers) {
        return shortcut.getKeyCombinations().stream().anyMatch(x -> x.matches(keyCode, modifiers));
    }

    @Override
    public String toString() {
        // Shows the binding name with its formatted combinations.
        return shortcut.name() + " (" +shortcut.formatKeyCombinations()+ ")";
    }
}
