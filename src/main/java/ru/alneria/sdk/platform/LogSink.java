package ru.alneria.sdk.platform;

/** @hide */
public interface LogSink {
    /**
     * Receives one log message per call.
     */
    void write(LogMessage logMessage);
}
