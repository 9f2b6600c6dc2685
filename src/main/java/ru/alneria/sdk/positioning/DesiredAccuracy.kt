/*
 * Each level carries an explicit integer code: LOW 0, HIGH 1.
 */
package ru.alneria.sdk.positioning

/**
 * Accuracy the SDK asks of a location source.
 */
enum class DesiredAccuracy(val value: Int) {
    LOW(0),
    HIGH(1);

    companion object
}
