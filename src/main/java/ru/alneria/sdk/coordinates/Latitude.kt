/*
 * Wraps a Double as given; neither range nor NaN is checked.
 */
package ru.alneria.sdk.coordinates

/**
 * Latitude in degrees.
 */
data class Latitude(val value: Double = 0.0) {
    companion object
}
