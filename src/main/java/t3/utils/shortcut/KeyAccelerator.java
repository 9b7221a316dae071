/*
 * An immutable modifier-plus-key combination that can be built from separate parts, a packed SWT
 * accelerator int or a key event, and matched against key presses. The key code is normalized at
 * construction, so equality, hashing and matching treat upper- and lower-case letters alike.
 */
package t3.utils.shortcut;

import java.util.Objects;

import org.eclipse.jface.bindings.keys.SWTKeySupport;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyEvent;

public class KeyAccelerator implements KeyMatcher {

    private final int modifiers;
    private final int keyCode;


    public static KeyAccelerator of(int modifiers, int keyCode) {
        return new KeyAccelerator(modifiers, keyCode);
    }

    public static KeyAccelerator ofKey(int keyCode) {
        return new KeyAccelerator(0, keyCode);
    }

    /**
     * Splits a packed accelerator: SWT.CTRL|'S' yields modifiers SWT.CTRL and key code 'S'.
     */
    public static KeyAccelerator fromAccelerator(int accelerator) {
        return KeyAccelerator.of(
                accelerator & SWT.MODIFIER_MASK,
                accelerator & ~SWT.MODIFIER_MASK);
    }

    public static KeyAccelerator fromEvent(KeyEvent event) {
        return fromAccelerator(SWTKeySupport.convertEventToUnmodifiedAccelerator(event));
    }

    private KeyAccelerator(int modifiers, int keyCode) {
        // Rejects any bit outside SWT.MODIFIER_MASK, which catches swapped modifier and key code
        // arguments.
        if ((modifiers & SWT.MODIFIER_MASK) != modifiers)
            throw new IllegalArgumentException("Invalid stateMask. Only modifiers are allowed as a stateMask. Have you mixed up your arguments perhaps?");
        this.modifiers = modifiers;
        this.keyCode = AcceleratorSupport.normalizeKeyCode(keyCode);
    }

    @Override
    public boolean matches(int keyCode, int modifiers) {
        // The incoming key code is compared as given, so callers must normalize it first, as
        // ShortcutTable does.
        return this.keyCode == keyCode &&
                AcceleratorSupport.sameModifiers(this.modifiers, modifiers);
    }

    public int getModifiers() {
        return modifiers;
    }

    public int getKeyCode() {
        return keyCode;
    }

    /**
     * Reverses fromAccelerator, packing both parts back into one SWT accelerator int.
     */
    public int getAccelerator() {
        return modifiers |keyCode;
    }
    public String formatAccelerator() {
        return SWTKeySupport.getKeyFormatterForPlatform()
                .format(SWTKeySupport.convertAcceleratorToKeyStroke(getAccelerator()));
    }

    public boolean hasKeyCode() {
        // False when only modifiers were given, since SWT.NULL is zero.
        return keyCode != SWT.NULL;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        KeyAccelerator that = (KeyAccelerator) o;
        return modifiers == that.modifiers &&
                keyCode== that.keyCode;
    }

    @Override
    public int hashCode() {
        return Objects.hash(modifiers, keyCode);
    }


    @Override
    public String toString() {
        return formatAccelerator();
    }
}
