/*
 * Holds the template string as given; equality and hashing compare only that string.
 */
package ru.alneria.sdk.map

/**
 * Tile URL template with {x}, {y} and {z} placeholders.
 */
data class DefaultRasterUrlTemplate(val urlTemplate: String) {
    companion object
}
