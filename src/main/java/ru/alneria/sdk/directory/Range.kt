/*
 * Holds exactly one of two variants, Borders or OrderedValues, tagged by a private index byte that
 * match, the accessors and equality all check.
 */
package ru.alneria.sdk.directory

/**
 * Range
 *
 */
class Range private constructor(val value: Any?, private val index: Byte) {
    /**
     * Runs only the lambda for the stored variant; the public constructors set index 0 or 1, so
     * the throwing branch is unreachable through them.
     */
    fun <T> match(borders: (Borders) -> T, orderedValues: (OrderedValues) -> T): T =
        when (index) {
            0.toByte() -> borders(value as Borders)
            1.toByte() -> orderedValues(value as OrderedValues)
            else -> throw RuntimeException("Invalid variant index")
        }

    constructor(borders: Borders) : this(borders, 0)

    constructor(orderedValues: OrderedValues) : this(orderedValues, 1)

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if(other !is Range) return false
        return index == other.index && value == other.value
    }

    val asBorders: Borders?
        get() = if (index == 0.toByte()) value as Borders? else null
    val asOrderedValues: OrderedValues?
        get() = if (index == 1.toByte()) value as OrderedValues? else null
    /**
     * Index is mixed into the hash, so equal-hashing values of different variants still hash
     * apart.
     */
    override fun hashCode(): Int = index * 31 + (value?.hashCode() ?: 0)
    val isBorders: Boolean
        get() = index == 0.toByte()
    val isOrderedValues: Boolean
        get() = index == 1.toByte()
    override fun toString(): String = "Range($value)"
    companion object
}
