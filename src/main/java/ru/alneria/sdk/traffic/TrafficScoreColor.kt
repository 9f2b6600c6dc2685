/*
 * Example: 3 gives green, 4 and 6 give yellow, 7 gives red; negatives fall to green and anything
 * above 10 to red.
 */
package ru.alneria.sdk.traffic

import ru.alneria.sdk.R

/**
 * Colour of a traffic score on the 0..10 scale: up to 3 free flow (green), up to 6 slow (yellow),
 * above that jams (red).
 */
internal fun Int.toTrafficColor(): Int = when {
    this <= 3 -> R.color.dgis_traffic_green
    this <= 6 -> R.color.dgis_traffic_yellow
    else -> R.color.dgis_traffic_red
}
