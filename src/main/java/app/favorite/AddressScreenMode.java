/*
 * Enum of four address screen modes; lookup wraps values() as Kotlin EnumEntries.
 */
package app.favorite;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum AddressScreenMode {
    ADDRESSES_LIST,

    SEARCH_MANUAL,

    SEARCH_ON_MAP,

    EDIT_ADDRESS;

    private static final EnumEntries lookup = EnumEntriesKt.enumEntries(values());
}
