/*
 * One registered binding in a ShortcutTable: a key matcher, a condition on the dispatch context
 * and the action to run.
 */
package t3.utils.shortcut;

import java.util.function.Predicate;

import org.apache.commons.lang3.Validate;

public class ShortcutEntry {

    final KeyMatcher matcher;
    private final Predicate condition;
    final ShortcutAction action;

    final ShortcutTable table;


    ShortcutEntry(ShortcutTable table, KeyMatcher matcher, Predicate condition, ShortcutAction action) {
        this.table = table;
        // A null condition or action fails here with an exception rather than later during
        // dispatch; the matcher is not checked.
        Validate.notNull(condition);
        Validate.notNull(action);
        this.matcher = matcher;
        this.condition = condition;
        this.action = action;
    }

    final boolean passesFilter(Object context) {
        return condition.test(context);
    }
}
