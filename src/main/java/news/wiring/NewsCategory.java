/*
 * Two categories, DEFAULT and DISCOUNTS, plus a private Kotlin entries list.
 */
package news.wiring;

public enum NewsCategory {
    DEFAULT,
    DISCOUNTS;

    private static final kotlin.enums.EnumEntries categoryLookup = kotlin.enums.EnumEntriesKt.enumEntries(values());
}
