/*
 * Integer z-index value wrapper, defaulting to 0, with data-class value equality.
 */
package ru.alneria.sdk.map

data class ZIndex(val value: Int = 0) {
    companion object
}
