package t3.utils.shortcut;

import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.custom.VerifyKeyListener;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.TraverseListener;
import org.eclipse.swt.widgets.Control;

/** There are three fairly independent listeners:
 * KeyListener which is the bread and butter of shortcut handling.
 * TraverseListener which is required to prevent SWT from processing the shortcuts on its own - it handles traversal (usually via TAB).
 * VerifyKeyListener which is a StyledText-specific barrier which prevents SWT from processing shortcuts.
 */
public class ShortcutListeners {


    public static KeyListener keyListener(ShortcutTable table) {
        return KeyListener.keyPressedAdapter(e->handleKeyEvent(e, table));
    }
    public static VerifyKeyListener verifyKeyListener(ShortcutTable table) {
        return e->{
            // Events already cancelled by another listener are skipped. A handled shortcut clears
            // doit so StyledText does not also act on the key.
            if (e.doit && table.dispatch(e.keyCode, e.stateMask, null))
                e.doit =false;
        };
    }
    public static TraverseListener traverseListener(ShortcutTable table) {
        return e -> {
            // Traversal is cancelled whenever some entry accepts the key, but no action runs here.
            // That is left to the key or verify listener.
            if (e.doit && table.hasShortcut(e.keyCode, e.stateMask))
                e.doit = false;
        };
    }



    /**
     * Plain controls dispatch from keyPressed. The traverse listener stops a key such as TAB from
     * moving focus before that.
     */
    public static void install(Control component, ShortcutTable table) {
        component.addKeyListener(keyListener(table));
        component.addTraverseListener(traverseListener(table));
    }

    /**
     * StyledText dispatches from the verify listener instead, so a shortcut can veto the key
     * before the text widget handles it.
     */
    public static void install(StyledText styledText, ShortcutTable table) {
        styledText.addVerifyKeyListener(verifyKeyListener(table));
        styledText.addTraverseListener(traverseListener(table));
    }





    private static void handleKeyEvent(KeyEvent e, ShortcutTable table) {
        if (e.doit && table.dispatch(e.keyCode, e.stateMask, null))
            e.doit =false;
    }


}
