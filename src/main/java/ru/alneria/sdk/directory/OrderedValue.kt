/*
 * Pairs a string value with a text that may be null.
 */
package ru.alneria.sdk.directory

data class OrderedValue(val value: String, val text: String?) {
    companion object
}
