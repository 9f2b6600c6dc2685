/*
 * Wraps a Long in a data class, defaulting to zero.
 */
package ru.alneria.sdk.directory

data class PurposeCode(val value: Long = 0) {
    companion object
}
