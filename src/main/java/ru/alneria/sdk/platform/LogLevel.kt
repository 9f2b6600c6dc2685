/*
 * Example: an output set to WARNING (2) writes WARNING, ERROR and FATAL messages and drops VERBOSE
 * and INFO.
 */
package ru.alneria.sdk.platform

/**
 * Log levels, from the most verbose to none. A message is written when its value is at least the
 * value of the level set for the output.
 */
public enum class LogLevel(public val value: Int) {
    VERBOSE(0),
    INFO(1),
    WARNING(2),
    ERROR(3),
    FATAL(4),
    OFF(5);

    public companion object
}
