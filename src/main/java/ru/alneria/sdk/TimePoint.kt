package ru.alneria.sdk

import java.util.Calendar

/**
 * Момент времени.
 * @param timeFromEpoch Время с эпохи.
 */
public data class TimePoint(
    public val timeFromEpoch: Duration,
) : Comparable<TimePoint> {
    /**
     * Builds a point straight from a millisecond count.
     */
    private constructor(milliseconds: Long) : this(Duration(milliseconds))

    /**
     * Находит промежуток между двух моментов времени.
     */
    public operator fun minus(other: TimePoint): Duration {
        // Positive when this point is later than other.
        return timeFromEpoch - other.timeFromEpoch
    }

    /**
     * Сравнивает две точки во времени.
     */
    override operator fun compareTo(other: TimePoint): Int {
        return timeFromEpoch.compareTo(other.timeFromEpoch)
    }

    /**
     * Сдвигает точку во времени в прошлое.
     */
    public operator fun minus(duration: Duration): TimePoint {
        return TimePoint(timeFromEpoch - duration)
    }

    /**
     * Сдвигает точку во времени в будущее.
     */
    public operator fun plus(duration: Duration): TimePoint {
        return TimePoint(timeFromEpoch + duration)
    }

    override fun toString(): String {
        return "TimePoint($timeFromEpoch)"
    }

    /**
     * Возвращает внутреннее значение.
     */
    private val value: kotlin.Long
        get() = timeFromEpoch.value

    public companion object {
        /**
         * Возвращает текущее время.
         */
        @JvmStatic
        public fun now(): TimePoint {
            // Wall-clock time, so it can jump if the device clock is changed.
            val now = Calendar.getInstance()
            val ms = now.timeInMillis
            return TimePoint(Duration(ms))
        }

        /**
         * Создает точку во времени.
         *
         * @param epochMilliseconds время в миллисекундах, прошедшее с 1970/01/01T00:00:00Z
         *
         * @return точка во времени
         */
        @JvmStatic
        public fun ofEpochMilliseconds(epochMilliseconds: Long): TimePoint {
            // Example: ofEpochMilliseconds(1500) is 1.5 seconds after EPOCH.
            return TimePoint(epochMilliseconds.milliseconds)
        }

        /**
         * Создает точку во времени.
         *
         * @param epochSeconds время в секундах, прошедшее с 1970/01/01T00:00:00Z
         *
         * @return точка во времени
         */
        @JvmStatic
        public fun ofEpochSeconds(epochSeconds: Long): TimePoint {
            // Example: ofEpochSeconds(60) equals ofEpochMinutes(1).
            return TimePoint(epochSeconds.seconds)
        }

        /**
         * Создает точку во времени.
         *
         * @param epochMinutes время в минутах, прошедшее с 1970/01/01T00:00:00Z
         *
         * @return точка во времени
         */
        @JvmStatic
        public fun ofEpochMinutes(epochMinutes: Long): TimePoint {
            return TimePoint(epochMinutes.minutes)
        }

        /**
         * Создает точку во времени.
         *
         * @param epochHours время в часах, прошедшее с 1970/01/01T00:00:00Z
         *
         * @return точка во времени
         */
        @JvmStatic
        public fun ofEpochHours(epochHours: Long): TimePoint {
            return TimePoint(epochHours.hours)
        }

        /**
         * Создает точку во времени.
         *
         * @param epochDays время в днях, прошедшее с 1970/01/01T00:00:00Z
         *
         * @return точка во времени
         */
        @JvmStatic
        public fun ofEpochDays(epochDays: Long): TimePoint {
            // A day here is counted as a fixed number of hours, with no calendar or time zone
            // applied.
            return TimePoint(epochDays.days)
        }

        /**
         * Начало эпохи. 1970/01/01T00:00:00Z
         */
        @JvmField
        public val EPOCH: TimePoint = TimePoint(Duration.ZERO)

        /**
         * Бесконечно большое время
         */
        @JvmField
        public val INFINITY: TimePoint = ofEpochMilliseconds(Long.MAX_VALUE)
    }
}
