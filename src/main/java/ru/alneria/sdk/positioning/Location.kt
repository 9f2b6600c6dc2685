/*
 * Immutable location fix that joins coordinates with optional altitude, course and ground speed;
 * only this module can construct it.
 */
package ru.alneria.sdk.positioning

import ru.alneria.sdk.Duration

data class Location internal constructor(
    val coordinates: LocationCoordinates,
    val altitude: LocationFuzzyDouble?,
    val course: LocationCourse?,
    val groundSpeed: LocationFuzzyDouble?,
    val source: String,
    val timestamp: Duration
) {
    companion object
}
