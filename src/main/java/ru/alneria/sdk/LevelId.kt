/*
 * LevelId wraps a Long identifier that defaults to 0. Its empty companion allows extensions on
 * LevelId.Companion.
 */
package ru.alneria.sdk

data class LevelId(val value: Long = 0) {
    companion object
}
