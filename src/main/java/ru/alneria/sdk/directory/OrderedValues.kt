/*
 * Holds a list of values plus optional current minimum and maximum indexes, both null by default.
 */
package ru.alneria.sdk.directory

data class OrderedValues(val values: List<OrderedValue>, val currentMinIndex: Long? = null, val currentMaxIndex: Long? = null) {
    companion object
}
