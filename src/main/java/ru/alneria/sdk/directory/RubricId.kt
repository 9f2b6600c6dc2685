/*
 * Wraps a Long in a data class, defaulting to zero.
 */
package ru.alneria.sdk.directory

/**
 * Rubric Id
 *
 */
data class RubricId(val value: Long = 0) {
    companion object
}
