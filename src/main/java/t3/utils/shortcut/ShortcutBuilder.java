/*
 * Fluent helper that pairs one key matcher with an optional condition and registers the result in
 * its table as a ShortcutEntry.
 */
package t3.utils.shortcut;

import java.util.function.Predicate;
import java.util.function.Supplier;

public class ShortcutBuilder {

    private final KeyMatcher matcher;
    private Predicate condition;

    final ShortcutTable table;

    ShortcutBuilder(ShortcutTable table, KeyMatcher matcher) {
        this.table = table;
        // Defaults to accepting every context, so entries without a condition always pass the
        // filter.
        this.condition = x->true;
        this.matcher = matcher;
    }
    public ShortcutBuilder enabledIf(Supplier<Boolean> enabledIf) {
        return withCondition(x-> enabledIf.get());

    }


    /**
     * Replaces, rather than combines with, any earlier condition.
     */
    public ShortcutBuilder withCondition(Predicate condition) {
        this.condition = condition;
        return this;
    }

    public ShortcutEntry bindRunnable(Runnable runnable) {
        // Wrapped to return true so dispatch reports the key as handled.
        var entry = new ShortcutEntry(table, matcher, condition, () -> {
            runnable.run();
            return true;
        });
        table.entries.add(entry);
        return entry;
    }

    public ShortcutEntry bind(ShortcutAction action) {
        var entry = new ShortcutEntry(table, matcher, condition, action);
        table.entries.add(entry);
        return entry;
    }
}
