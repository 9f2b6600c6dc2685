/*
 * Immutable record; equality compares level, text, file and line together.
 */
package ru.alneria.sdk.platform

/**
 * One message for a [LogSink].
 */
public data class LogMessage(
    val level: LogLevel,
    val text: String,
    val file: String,
    val line: Int,
) {
    public companion object
}
