/*
 * Wraps a style zoom level as a float, which defaults to zero.
 */
package ru.alneria.sdk.map

data class StyleZoom(val value: Float = 0.0f) {

    companion object
}
