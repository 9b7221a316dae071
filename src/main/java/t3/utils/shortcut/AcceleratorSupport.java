/*
 * Connects key bindings to SWT widgets. Menu items and accelerator widgets show the first key
 * combination of a binding, and tool items show it in their tooltip. For accelerator widgets, each
 * further combination is registered in a ShortcutTable and fires the same Selection listeners.
 * Both bind methods subscribe to ShortcutChangeNotifier so the displayed shortcut follows settings
 * changes, and they unsubscribe on dispose.
 */
package t3.utils.shortcut;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.ToolItem;

import t3.utils.swt.SwtHelper;
import t3.utils.settings.ShortcutChangeListener;
import t3.utils.settings.ShortcutChangeNotifier;
import t3.utils.gui.AcceleratorWidget;

public class AcceleratorSupport {

    /**
     * Sets only the first key combination; disposed items are skipped silently.
     */
    public static void applyAccelerator(MenuItem menuItem, KeyBindingIds id) {
        if (SwtHelper.isDisposed(menuItem))
            return;
        menuItem.setAccelerator(id.getFirstAccelerator());
    }

    /**
     * The table entry reads the binding's combinations on every key press, so edited settings
     * apply there without rebinding. Its condition ignores the context and only requires a live,
     * enabled widget.
     */
    public static void bindAccelerator(AcceleratorWidget widget, KeyBindingIds id, ShortcutTable shortcutTable) {
        if (SwtHelper.isDisposed(widget))
            return;

        widget.setAccelerator(id.getFirstAccelerator(), true);

        /** the remaining key combinations trigger the same selection listeners */
        shortcutTable.bind((keyCode, modifiers) -> id.getKeyCombinations().stream().skip(1).anyMatch(x -> x.matches(keyCode, modifiers)))
                .withCondition(v -> !widget.isDisposed() && widget.isEnabled())
                .bindRunnable(() -> widget.notifyListeners(SWT.Selection, new Event()));

        /** refresh the accelerator when the shortcut settings change */
        ShortcutChangeListener listener = changed -> SwtHelper.runOnDisplay(widget, () -> {
            if (changed.contains("shortcutManager"))
                widget.setAccelerator(id.getFirstAccelerator(), true);
        });


        ShortcutChangeNotifier.getInstance().addListener(listener);
        // Unsubscribes on disposal so later settings changes no longer reach this widget.
        widget.addDisposeListener((e) -> {
            ShortcutChangeNotifier.getInstance().removeListener(listener);
        });
    }


    public static void setToolTipText(ToolItem toolItem, String text, KeyBindingIds id, String defaultAccelerator) {
        if (SwtHelper.isDisposed(toolItem))
            return;
        String formattedKey = id.formatFirstKeyCombination();
        // Example: text "Save", formatted "Ctrl+S" and default "" give "Save (Ctrl+S)"; with no
        // bound combination, defaultAccelerator is appended directly to text.
        toolItem.setToolTipText(text + (formattedKey.isEmpty() ? "": " (" + formattedKey + ")") + defaultAccelerator);
    }
    public static void bindToolTipText(ToolItem toolItem, String text, KeyBindingIds id, String defaultAccelerator) {
        if (SwtHelper.isDisposed(toolItem))
            return;

        setToolTipText(toolItem, text, id, defaultAccelerator);

        /** refresh the tooltip when the shortcut settings change */
        ShortcutChangeListener listener = changed -> SwtHelper.runOnDisplay(toolItem, () -> {
            if (changed.contains("shortcutManager"))
                setToolTipText(toolItem, text, id, defaultAccelerator);
        });


        ShortcutChangeNotifier.getInstance().addListener(listener);
        toolItem.addDisposeListener((e) -> {
            ShortcutChangeNotifier.getInstance().removeListener(listener);
        });
    }

    public static int normalizeKeyCode(int keyCode) {
        // Example: 'a' (97) becomes 'A' (65), so both letter cases match the same binding; digits,
        // symbols and codes above 0xFFFF pass through.
        if (keyCode > 0xFFFF) // extended keyCodes are left unchanged
            return keyCode;
        if (Character.isDefined(keyCode) && Character.isLetter(keyCode))
            return Character.toUpperCase(keyCode);
        return keyCode;

    }

    public static KeyMatcher plainKeyMatcher() {
        return (keyCode, modifiers) -> {
            return modifiers == SWT.NULL && SwtHelper.isPlainKey(keyCode);
        };
    }

    /**
     * Compares only the modifier bits, so SWT.CTRL|'A' and SWT.CTRL|'B' are equal here.
     */
    public static boolean sameModifiers(int accelerator1, int accelerator2) {
        return (accelerator1 & SWT.MODIFIER_MASK) == (accelerator2 & SWT.MODIFIER_MASK);
    }

}
