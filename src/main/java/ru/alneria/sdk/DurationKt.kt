/*
 * These extension properties turn plain numbers into Durations, as in 5.seconds or 2L.hours, by
 * delegating to the Duration factories. Int and Double times operators allow the scalar on the
 * left. min and max choose by millisecond count.
 */
@file:JvmName("DurationKt")

package ru.alneria.sdk

val Int.seconds: Duration
    get() = Duration.ofSeconds(toLong())

val Long.seconds: Duration
    get() = Duration.ofSeconds(this)

val Int.minutes: Duration
    get() = Duration.ofMinutes(toLong())

val Long.minutes: Duration
    get() = Duration.ofMinutes(this)

val Int.hours: Duration
    get() = Duration.ofHours(toLong())

val Long.hours: Duration
    get() = Duration.ofHours(this)

val Int.days: Duration
    get() = Duration.ofDays(toLong())

val Long.days: Duration
    get() = Duration.ofDays(this)

val Int.milliseconds: Duration
    get() = Duration.ofMilliseconds(toLong())

val Long.milliseconds: Duration
    get() = Duration.ofMilliseconds(this)

/**
 * Delegates to Duration.times, so 2 * d gives the same result as d * 2.
 */
operator fun Int.times(duration: Duration): Duration = duration * this
operator fun Double.times(duration: Duration): Duration = duration * this


/**
 * When the values are equal, both min and max return b.
 */
fun min(a: Duration, b: Duration): Duration = if (a.value < b.value) a else b

fun max(a: Duration, b: Duration): Duration = if (a.value > b.value) a else b
