/*
 * Wraps an integer map identifier that defaults to 0.
 */
package ru.alneria.sdk.map

data class MapId(val value: Int = 0) {
    companion object
}
