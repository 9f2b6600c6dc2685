/*
 * Data class pairing a week day with a time of day.
 */
package ru.alneria.sdk

public data class WeekTime(val weekDay: WeekDay, val time: DayTime) {
    public companion object {

    }
}
