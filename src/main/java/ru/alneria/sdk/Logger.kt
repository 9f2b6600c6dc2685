/*
 * Writes SDK messages to Android's system log and to an optional custom sink, each gated by its
 * own minimum level from LogOptions. init must be called before any logging method, because
 * options is lateinit and write reads it.
 */
package ru.alneria.sdk

import android.util.Log
import ru.alneria.sdk.platform.LogLevel
import ru.alneria.sdk.platform.LogMessage
import ru.alneria.sdk.platform.LogOptions
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone

/**
 * Displays messages from SDK in the system logs and the custom logger.
 */
object Logger {

    private const val TAG: String = "dgis"
    private lateinit var options: LogOptions
    private val dateFormatter: SimpleDateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).apply {
        this.timeZone = TimeZone.getTimeZone("UTC")
    }

    fun init(options: LogOptions) {
        // Without a custom sink, the custom level is forced to OFF.
        this.options = if (options.customSink == null) options.copy(customLevel = LogLevel.OFF) else options
    }

    fun v(message: String): Unit = write(LogLevel.VERBOSE, message)
    fun i(message: String): Unit = write(LogLevel.INFO, message)
    fun w(message: String): Unit = write(LogLevel.WARNING, message)
    fun e(message: String): Unit = write(LogLevel.ERROR, message)

    fun w(message: String, e: Throwable): Unit = write(LogLevel.WARNING, "$message: $e")
    fun e(message: String, e: Throwable): Unit = write(LogLevel.ERROR, "$message: $e")

    private fun write(level: LogLevel, s: String) {
        // A message passes a target when its level value is at least that target's threshold
        // value.
        val enabledSystem = level.value >= options.systemLevel.value
        val enabledCustom = level.value >= options.customLevel.value
        if (!enabledSystem && !enabledCustom) return
        // The timestamp is built only after the early return, so messages that go nowhere skip
        // formatting.
        val date = dateFormatter.format(Calendar.getInstance().time)
        val message = "${LoggerKt.toChar(level)} $date UTC: $s"

        if (enabledSystem) Log.println(LoggerKt.toAndroid(level), TAG, message)
        // The sink gets the same prefixed text as logcat, with "Unknown" and 0 as the last two
        // LogMessage fields.
        if (enabledCustom) options.customSink?.write(LogMessage(level, message, "Unknown", 0))
    }
}
