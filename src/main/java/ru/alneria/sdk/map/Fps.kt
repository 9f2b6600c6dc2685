/*
 * Wraps a single integer value of Fps, defaulting to zero.
 */
package ru.alneria.sdk.map

data class Fps(
    val value: Int = 0,
) {
    companion object
}
