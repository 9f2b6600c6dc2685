/*
 * customLevel defaults to systemLevel, so LogOptions(LogLevel.INFO) uses INFO for both outputs.
 */
package ru.alneria.sdk.platform

/**
 * Levels of the system log and of the custom sink. Without a sink nothing goes to the custom output.
 */
public data class LogOptions(
    val systemLevel: LogLevel,
    val customLevel: LogLevel = systemLevel,
    val customSink: LogSink? = null,
) {
    public companion object
}
