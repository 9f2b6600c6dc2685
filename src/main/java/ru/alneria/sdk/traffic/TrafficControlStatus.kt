package ru.alneria.sdk.traffic

/**
 * Status for traffic control button.
 */
enum class TrafficControlStatus(
    val value: Int
) {
    /**
     * The numeric values mirror the native enumeration and must not be renumbered.
     */
    HIDDEN(0x0),
    ENABLED(0x1),
    DISABLED(0x2),
    LOADING(0x3);

    companion object
}
