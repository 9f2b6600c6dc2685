/*
 * Holds exactly one of three filter kinds: a flag, a range or a sorting filter. The constructor
 * used sets both the payload in value and a tag in index (0, 1 or 2). The is and as properties and
 * match all branch on that tag.
 */
package ru.alneria.sdk.directory

class DynamicFilter {
    companion object 

    /**
     * Returns null instead of throwing when the tag differs; for example, a filter built from a
     * RangeFilter gives null here and a value from asRangeFilter.
     */
    val asFlagFilter: FlagFilter?
        get() = if (this.isFlagFilter) value as FlagFilter else null
    val asRangeFilter: RangeFilter?
        get() = if (this.isRangeFilter) value as RangeFilter else null
    val asSortingFilter: SortingFilter?
        get() = if (this.isSortingFilter) value as SortingFilter else null
    val isFlagFilter: Boolean
        get() = index == 0.toByte()
    val isRangeFilter: Boolean
        get() = index == 1.toByte()
    val isSortingFilter: Boolean
        get() = index == 2.toByte()
    val value: Any
    /**
     * Only the three constructors assign this tag, so for instances built here the else branch in
     * match cannot run.
     */
    private val index: Byte

    @Suppress("UNCHECKED_CAST")
    fun <T> match(
        flagFilter: (value: FlagFilter) -> T,
        rangeFilter: (value: RangeFilter) -> T,
        sortingFilter: (value: SortingFilter) -> T,
    ): T {
        return when (index.toInt()) {
            0 -> flagFilter(value as FlagFilter)
            1 -> rangeFilter(value as RangeFilter)
            2 -> sortingFilter(value as SortingFilter)
            else -> throw RuntimeException("Invalid variant index")
        } as T
    }

    constructor(flagFilter: FlagFilter) {
        this.value = flagFilter
        this.index = 0.toByte()
    }

    constructor(rangeFilter: RangeFilter) {
        this.value = rangeFilter
        this.index = 1.toByte()
    }

    constructor(sortingFilter: SortingFilter) {
        this.value = sortingFilter
        this.index = 2.toByte()
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true

        if (other !is DynamicFilter) return false

        // Comparing the tag as well as the payload keeps filters of different kinds unequal even
        // if their payloads were ever equal.
        return this.index == other.index && this.value == other.value
    }

    override fun hashCode(): Int {
        var result = index.hashCode()
        // Combines the tag and payload hashes in the same way as equals, so equal filters always
        // get the same hash.
        result = 31 * result + value.hashCode()

        return result
    }

    override fun toString(): String {
        return "DynamicFilter($value)"
    }
}
