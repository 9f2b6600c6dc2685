package ru.alneria.sdk.directory

/**
 * Type of [SearchResult] content
 */
public enum class SearchResultType(public val value: Int) {
    /**
     * The explicit value is kept alongside the ordinal, so reordering constants does not change
     * it.
     */
    RECOVERY(0),

    DISCOVERY(1);

    public companion object
}
