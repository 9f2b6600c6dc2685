package ru.alneria.sdk.directory

import ru.alneria.sdk.WeekTime

/**
 * Pattern matching for WorkTimeFilter.
 */
class WorkTimeFilter private constructor(
    val value: Any,
    private val index: Byte
) {
    /**
     * Index 0 marks a WeekTime value. match, asWorkTime and isWorkTime all depend on this number.
     */
    constructor (workTime: WeekTime) : this(workTime, 0)

    /**
     * Index 1 marks an IsOpenNow value. The index must stay in step with match, the as and is
     * accessors.
     */
    constructor (isOpenNow: IsOpenNow) : this(isOpenNow, 1)

    /**
     * Match variants of WorkTimeFilter.
     *
     * Exampe:
     * ```
     * workTimeFilter.match(
     *     { data: WeekTime ->},
     *     { data: IsOpenNow ->}
     * )
     * ```
     *
     * @param workTime when value is [WeekTime].
     * @param isOpenNow when value is [IsOpenNow].
     */
    fun <T> match(workTime: ((WeekTime) -> T), isOpenNow: ((IsOpenNow) -> T)): T {
        // Only the two public constructors set index, and only to 0 or 1, so the else branch
        // cannot be reached through them.
        val result = when (index.toInt()) {
            0 -> workTime.invoke(value as WeekTime);
            1 -> isOpenNow.invoke(value as IsOpenNow);
            else -> throw RuntimeException("Invalid variant index")
        }
        return result
    }

    override fun equals(other: Any?): Boolean {
        if (other === this) return true
        if (other !is WorkTimeFilter) return false
        if (index != other.index || value != other.value) return false
        return true
    }

    /**
     * Value as [IsOpenNow].
     */
    val asIsOpenNow: IsOpenNow?
        get() = if (index.toInt() == 1) value as IsOpenNow
               else null

    /**
     * Value as [WeekTime].
     */
    val asWorkTime: WeekTime?
        get() = if (index.toInt() == 0) value as WeekTime
               else null

    /**
     * The hash mixes in both index and value, matching the two fields that equals compares.
     */
    override fun hashCode(): Int {
        var result = index.toInt()
        result = 31 * result + value.hashCode()
        return result
    }

    /**
     * Returns true when it is IsOpenNow value and false otherwise.
     */
    val isIsOpenNow: Boolean
        get() = index.toInt() == 1

    /**
     * Returns true if it is WeekTime value and false otherwise.
     */
    val isWorkTime: Boolean
        get() = index.toInt() == 0

    override fun toString(): String {
        return "WorkTimeFilter($value)"
    }

    companion object
}
