/*
 * Data class pairing a start WeekTime with a finish WeekTime.
 */
package ru.alneria.sdk

public data class WeekTimeInterval(val startTime: WeekTime, val finishTime: WeekTime) {
    public companion object {

    }
}
