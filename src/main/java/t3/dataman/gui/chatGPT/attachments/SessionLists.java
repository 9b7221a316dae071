/*
 * Static helpers for session entries: ordering them by recency and checking a registry for a key.
 */
package t3.dataman.gui.chatGPT.attachments;

import java.util.Comparator;
import java.util.List;

final class SessionLists {
    private SessionLists() {
    }

    /**
     * Most recently used first, ties broken by newest creation. Example: (lastUsed, created) pairs
     * (5,1), (9,2), (9,3) sort as (9,3), (9,2), (5,1). Null or empty input gives an immutable
     * empty list.
     */
    static List sortByRecency(List entries) {
        if (entries == null || entries.isEmpty()) return List.of();
        return entries.stream()
            .sorted(Comparator.comparingLong(SessionTimestamps::getLastUsed).reversed()
                .thenComparing(Comparator.comparingLong(SessionTimestamps::getCreated).reversed()))
            .toList();
    }

    /**
     * A null, empty or blank key is never found; matching is exact and case-sensitive.
     */
    static boolean containsEntryKey(SessionRegistry registry, String key) {
        if (registry == null || key == null || key.isBlank()) return false;
        return registry.getEntries().stream().anyMatch(entry -> key.equals(entry.key()));
    }
}
