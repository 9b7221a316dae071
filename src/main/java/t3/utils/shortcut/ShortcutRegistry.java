/*
 * Holds the application-wide ShortcutTable as a single enum instance, created once when the enum
 * is initialized.
 */
package t3.utils.shortcut;

public enum ShortcutRegistry {
    INSTANCE(new ShortcutTable());

    private final ShortcutTable shortcutTable;

    ShortcutRegistry(ShortcutTable shortcutTable) {
        this.shortcutTable = shortcutTable;
    }

    public ShortcutTable getShortcutTable() {
        return shortcutTable;
    }
}
