/*
 * Plain value wrapper with no normalisation, so 370 stays 370.
 */
package ru.alneria.sdk.coordinates

/**
 * Direction in degrees, clockwise from north.
 */
data class Bearing(val value: Double = 0.0) {
    companion object
}
