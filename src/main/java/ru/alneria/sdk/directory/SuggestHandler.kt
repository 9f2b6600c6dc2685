/*
 * Holds exactly one of three suggest handler kinds under a tag: 0 for object, 1 for perform-search
 * and 2 for incomplete-text. Because the primary constructor is private, each public constructor
 * fixes the tag for its own type, so the casts in match and in the as-accessors always fit the
 * stored value.
 */
package ru.alneria.sdk.directory

/**
 * Handler for response to suggest request.
 */
public class SuggestHandler private constructor(
    val value: Any?,
    private val index: Byte,
) {
    constructor(value: IncompleteTextHandler) : this(value, 2)
    constructor(value: PerformSearchHandler) : this(value, 1)
    constructor(value: SuggestObjectHandler) : this(value, 0)

    public fun <T> match(
        objectHandler: SuggestObjectHandler.() -> T,
        performSearchHandler: PerformSearchHandler.() -> T,
        incompleteTextHandler: IncompleteTextHandler.() -> T,
    ): T = when {
        // Calls only the lambda for the stored kind; the else branch cannot be reached through the
        // public constructors.
        index.toInt() == 0 -> objectHandler(value as SuggestObjectHandler)
        index.toInt() == 1 -> performSearchHandler(value as PerformSearchHandler)
        index.toInt() == 2 -> incompleteTextHandler(value as IncompleteTextHandler)
        else -> throw RuntimeException("Invalid variant index")
    }

    public val asObjectHandler: SuggestObjectHandler?
        get() = if (index.toInt() == 0) value as SuggestObjectHandler else null
    public val asPerformSearchHandler: PerformSearchHandler?
        get() = if (index.toInt() == 1) value as PerformSearchHandler else null
    public val asIncompleteTextHandler: IncompleteTextHandler?
        get() = if (index.toInt() == 2) value as IncompleteTextHandler else null
    public val isObjectHandler: Boolean
        get() = index.toInt() == 0
    public val isPerformSearchHandler: Boolean
        get() = index.toInt() == 1
    public val isIncompleteTextHandler: Boolean
        get() = index.toInt() == 2

    /**
     * Two handlers are equal only when both the tag and the value are equal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is SuggestHandler) return false
        return index == other.index && value == other.value
    }

    /**
     * For example, tag 1 with a value hash of 7 gives 1 * 31 + 7 = 38.
     */
    override fun hashCode(): Int = index * 31 + (value?.hashCode() ?: 0)

    override fun toString(): String = "SuggestHandler($value)"

    public companion object
}
