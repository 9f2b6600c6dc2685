package ru.alneria.sdk.directory

/**
 * Sorting filter.
 */
public data class SortingFilter(
    /**
     * Filter tag name.
     */
    val tagName: String,

    /**
     * Filter human-readable name.
     */
    val displayName: String,
) {
    /**
     * The empty companion object lets extension functions be declared on SortingFilter itself.
     */
    public companion object
}
