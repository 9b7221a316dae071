/*
 * A tree of shortcut categories in which each constant has a display name and an optional parent,
 * with null marking a root. Categories under MAIN_MENU nest up to three levels deep, while the
 * view and tab categories are roots. Callers walk the tree upward through getParent,
 * equalsOrIsChildOf or getPath, as ShortcutSearch does when matching category names.
 */
package t3.utils.shortcut;

import java.util.ArrayList;
import java.util.List;

public enum ShortcutCategory {

    // main menu
    MAIN_MENU("Main menu"),
    /**
     * A parent must be declared above its children, since enum constants cannot refer to later
     * ones.
     */
    MAIN_MENU_FILE(MAIN_MENU, "File"),
    MAIN_MENU_FILE_LOAD(MAIN_MENU_FILE, "Load"),
    MAIN_MENU_FILE_SAVE(MAIN_MENU_FILE, "Save"),
    MAIN_MENU_TASK(MAIN_MENU, "Task"),
    MAIN_MENU_EDIT(MAIN_MENU, "Edit"),
    MAIN_MENU_DATABASE(MAIN_MENU, "Database"),
    MAIN_MENU_COLLECTION(MAIN_MENU, "Collection"),
    MAIN_MENU_INDEX(MAIN_MENU, "Index"),
    MAIN_MENU_DOCUMENT(MAIN_MENU, "Document"),
    MAIN_MENU_GRIDFS(MAIN_MENU, "GridFS"),
    MAIN_MENU_VIEW(MAIN_MENU, "View"),
    MAIN_MENU_TOOLS(MAIN_MENU, "Tools"),
    MAIN_MENU_ACCOUNT(MAIN_MENU, "Account"),





    // various views
    GENERAL("General actions"),
    QUICK_CONNECT("Quick connect"),
    CONNECTION_TREE("Connection tree"),
    CODE_EDITORS("Code editors"),
    RESULT_VIEWS("Result views"),
    FIND_REPLACE("Find & replace"),
    HISTORY_BOOKMARK_MANAGER("History & bookmark manager"),
    INTELLISHELL("IntelliShell"),
    SQL("SQL tab"),
    AGGREGATION("Aggregation editor"),
    COMPARE_AND_SYNC("Compare & sync"),
    TASKS("Tasks"),
    EXPORT("Export"),
    DATA_MASKING("Data masking"),
    MIGRATION_TO_SQL("MongoDB → SQL Migration"),
    STORED_FUNCTIONS("Stored functions tab"),
    SESSION_RESTORE("Session restore"),

    // global tabs
    COLLECTION("Collection tab"),
    GLOBAL_QUERY_MANAGER("Query manager tab"),
    INDEX_MANAGER("Index manager tab"),
    ;



    private final String displayString;

    private final ShortcutCategory parent;

    ShortcutCategory(String displayString) {
        this.parent = null;
        this.displayString = displayString;
    }
    ShortcutCategory(ShortcutCategory parent, String displayString) {
        this.parent = parent;
        this.displayString = displayString;
    }


    public ShortcutCategory getParent() {
        return parent;
    }

    public String getDisplayString() {
        return displayString;
    }

    /**
     * Walks up the parent chain: MAIN_MENU_FILE_LOAD matches itself, MAIN_MENU_FILE and MAIN_MENU,
     * but not GENERAL.
     */
    public boolean equalsOrIsChildOf(ShortcutCategory category) {
        if (category == this)
            return true;
        if (parent == null) {
            return false;
        }
        return parent.equalsOrIsChildOf(category);
    }

    /**
     * Returns a new mutable list from root to this, e.g. MAIN_MENU_FILE_LOAD gives [MAIN_MENU,
     * MAIN_MENU_FILE, MAIN_MENU_FILE_LOAD].
     */
    public List<ShortcutCategory> getPath() {
        List<ShortcutCategory> list;
        if (parent == null) {
            list = new ArrayList<>();
        } else {
            list = parent.getPath();
        }
        list.add(this);
        return list;
    }
}
