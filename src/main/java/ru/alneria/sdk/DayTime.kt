/*
 * Time of day as separate hour and minute byte values.
 */
package ru.alneria.sdk

data class DayTime(val hours: Byte, val minutes: Byte) {
    companion object
}
