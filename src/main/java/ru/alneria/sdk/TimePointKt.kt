/*
 * Returns the later or earlier TimePoint; when both are equal, each returns b.
 */
@file:JvmName("TimePointKt")

package ru.alneria.sdk

public fun max(a: TimePoint, b: TimePoint): TimePoint {
    return if (a.timeFromEpoch <= b.timeFromEpoch) b else a
}

public fun min(a: TimePoint, b: TimePoint): TimePoint {
    return if (a.timeFromEpoch >= b.timeFromEpoch) b else a
}
