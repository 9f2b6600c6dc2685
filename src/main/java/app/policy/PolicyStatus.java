package app.policy;

import enums.EnumEntryList;
import enums.EnumEntryLists;

/**
 * Status values; entries caches values() once when the class loads.
 */
public enum PolicyStatus {
    CURRENT,
    UPDATED,
    UNKNOWN;

    private static final EnumEntryList entries;
    static {
        entries = EnumEntryLists.create(values());
    }
}
