package ru.alneria.sdk.directory

/** Sorting types of search results. */
public enum class SortingType(
    /** Value. */
    public val value: Int,
) {
    /** Sorting by relevance. */
    BY_RELEVANCE(0),

    /** Sorting by distance. */
    BY_DISTANCE(1),

    /** Sorting by rating. */
    BY_RATING(2);

    /**
     * The value field is the integer code of each constant and must stay in step with its native
     * counterpart.
     */
    public companion object
}
