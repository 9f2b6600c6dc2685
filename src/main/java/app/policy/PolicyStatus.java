/*
 * Three states a privacy policy can be in, with a cached entries list built from values() through
 * the Kotlin enum-entries helper.
 */
package app.policy;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum PolicyStatus {
    CURRENT,
    UPDATED,
    UNKNOWN;

    private static final EnumEntries entries;
    static {
        entries = EnumEntriesKt.enumEntries(values());
    }
}
