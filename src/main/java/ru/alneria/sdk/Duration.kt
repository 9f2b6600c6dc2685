/*
 * Duration is a signed span of time stored as a whole number of milliseconds. The factories
 * convert larger units into milliseconds with TimeUnit. The in* getters convert back and truncate
 * toward zero. The arithmetic operators each return a new Duration. toString renders the value as
 * HH:MM:SS, adds .mmm only when there are leftover milliseconds, and puts a leading minus on
 * negative spans.
 */
package ru.alneria.sdk

import java.util.concurrent.TimeUnit
import kotlin.math.roundToLong

/**
 * value may be negative. As a data class, two Durations with the same millisecond count are equal
 * and share a hashCode, whichever factory built them.
 */
data class Duration(internal val value: Long) : Comparable<Duration> {
    companion object {
        @JvmField
        val ZERO: Duration = Duration(0)

        @JvmStatic
        fun ofDays(days: Long): Duration {
            // TimeUnit.toMillis saturates at Long.MAX_VALUE or Long.MIN_VALUE instead of wrapping,
            // so huge day counts clamp rather than overflow.
            return Duration(TimeUnit.DAYS.toMillis(days))
        }

        @JvmStatic
        fun ofHours(hours: Long): Duration {
            return Duration(TimeUnit.HOURS.toMillis(hours))
        }

        @JvmStatic
        fun ofMilliseconds(milliseconds: Long): Duration {
            return Duration(milliseconds)
        }

        @JvmStatic
        fun ofMinutes(minutes: Long): Duration {
            return Duration(TimeUnit.MINUTES.toMillis(minutes))
        }

        @JvmStatic
        fun ofSeconds(seconds: Long): Duration {
            return Duration(TimeUnit.SECONDS.toMillis(seconds))
        }

    }

    val inMilliseconds: Long
        get() = value

    /**
     * Truncates toward zero: 1999 ms gives 1 second and -1999 ms gives -1.
     */
    val inSeconds: Long
        get() = TimeUnit.MILLISECONDS.toSeconds(value)

    val inMinutes: Long
        get() = TimeUnit.MILLISECONDS.toMinutes(value)

    val inHours: Long
        get() = TimeUnit.MILLISECONDS.toHours(value)

    val inDays: Long
        get() = TimeUnit.MILLISECONDS.toDays(value)

    override operator fun compareTo(other: Duration): Int = value.compareTo(other.value)

    operator fun minus(other: Duration): Duration = Duration(value - other.value)

    operator fun plus(other: Duration): Duration = Duration(value + other.value)

    /**
     * Rounds to the nearest millisecond: 1000 ms / 3.0 is 333.33, which becomes 333. roundToLong
     * throws IllegalArgumentException when the quotient is NaN, as in 0 ms / 0.0.
     */
    operator fun div(d: Double): Duration = Duration((value / d).roundToLong())
    operator fun times(d: Double): Duration = Duration((value * d).roundToLong())

    /**
     * Integer division truncates: 1000 ms / 3 is 333, and dividing by 0 throws
     * ArithmeticException.
     */
    operator fun div(i: Int): Duration = Duration(value / i)
    operator fun times(i: Int): Duration = Duration(value * i)

    operator fun unaryMinus(): Duration = Duration(-value)

    override fun toString(): String {
        // The fields are formatted from the absolute value so each stays non-negative, and the
        // sign is added once at the end. Hours do not wrap at 24: 90061001 ms gives
        // "25:01:01.001".
        val diffInMillisAbs = kotlin.math.abs(this.value)

        val timeString = String.format(
            "%02d:%02d:%02d",
            TimeUnit.MILLISECONDS.toHours(diffInMillisAbs),
            TimeUnit.MILLISECONDS.toMinutes(diffInMillisAbs) % 60,
            TimeUnit.MILLISECONDS.toSeconds(diffInMillisAbs) % 60
        ) + kotlin.run {
            val millis = diffInMillisAbs % 1000
            // Whole seconds omit the fraction, so 5000 ms prints as "00:00:05".
            if (millis == 0L) {
                ""
            } else {
                String.format(".%03d", millis)
            }
        }

        // For example, -1500 ms prints as "-00:00:01.500".
        return if (this.value < 0) {
            StringBuilder(timeString).insert(0, "-").toString()
        } else {
            timeString
        }
    }
}
