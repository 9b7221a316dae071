/*
 * Ordered list of shortcut entries that turns a key press into at most one action. Entries are
 * added through ShortcutBuilder and looked up in registration order. The first entry whose matcher
 * accepts the normalized key and whose condition accepts the context wins.
 */
package t3.utils.shortcut;

import java.util.ArrayList;
import java.util.List;

public class ShortcutTable {

    final List<ShortcutEntry> entries = new ArrayList<>();


    public ShortcutBuilder bind(KeyMatcher matcher) {
        return new ShortcutBuilder(this, matcher);
    }
    public ShortcutBuilder bindAccelerator(int modifiers, int keyCode) {
        return bind(KeyAccelerator.of(modifiers, keyCode));
    }
    public ShortcutBuilder bindKeyCode(int keyCode) {
        return bind(KeyAccelerator.ofKey(keyCode));
    }
    public ShortcutBuilder bindDefinition(KeyBindingIds id) {
        return bind(new ShortcutMatcher(id));
    }

    private ShortcutEntry findEntry(int keyCode, int modifiers, Object context) {
        // The key code is normalized here, e.g. 's' with CTRL matches a binding for CTRL+'S';
        // modifiers are passed unchanged.
        return entries.stream().filter(x->x
                .matcher.matches(AcceleratorSupport.normalizeKeyCode(keyCode), modifiers) && x.passesFilter(context))
                .findFirst()
                .orElse(null);
    }


    public boolean hasEntry(int keyCode, int modifiers, Object context) {
        return findEntry(keyCode, modifiers, context) != null;
    }
    /**
     * Checks without running any action, using a null context for conditions.
     */
    public boolean hasShortcut(int keyCode, int modifiers) {
        return hasEntry(keyCode, modifiers, null);
    }

    public void remove(ShortcutEntry entry) {
        entries.remove(entry);
    }

    public boolean dispatch(int keyCode, int modifiers, Object context) {
        ShortcutEntry entry = findEntry(keyCode, modifiers, context);
        if (entry != null) {
            // The action's result is returned, so an action may decline a key after it matched;
            // later entries are not tried.
            return entry.action.run();
        }
        return false;
    }
    public boolean dispatchKey(int keyCode, int modifiers) {
        return dispatch(keyCode, modifiers, null);
    }



}
