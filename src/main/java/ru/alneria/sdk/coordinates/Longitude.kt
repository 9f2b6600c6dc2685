/*
 * Stores the Double as given, with no reduction into -180 to 180.
 */
package ru.alneria.sdk.coordinates

/**
 * Longitude in degrees.
 */
data class Longitude(val value: Double = 0.0) {
    companion object
}
