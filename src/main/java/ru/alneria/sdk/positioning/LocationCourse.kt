/*
 * A bearing value paired with a bearing accuracy that may be absent.
 */
package ru.alneria.sdk.positioning

import ru.alneria.sdk.coordinates.Bearing

data class LocationCourse(
    val value: Bearing,
    val accuracy: Bearing?
) {
    companion object
}
