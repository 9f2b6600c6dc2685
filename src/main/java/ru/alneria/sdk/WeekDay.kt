/*
 * Keep the declaration order: ordinals run from 0 for SUNDAY to 6 for SATURDAY.
 */
package ru.alneria.sdk

/**
 * Day of the week. The order starts on Sunday, as java.util.Calendar counts days (ordinal + 1).
 */
enum class WeekDay {
    SUNDAY,
    MONDAY,
    TUESDAY,
    WEDNESDAY,
    THURSDAY,
    FRIDAY,
    SATURDAY;

    companion object
}
