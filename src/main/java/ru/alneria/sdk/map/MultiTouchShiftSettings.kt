package ru.alneria.sdk.map

/**
 * Multitouch shift settings.
 *
 * @property thresholdMm Distance in millimeters that the finger must move for the camera to shift.
 */
data class MultiTouchShiftSettings(
    val thresholdMm: Float
) {
    /**
     * Empty companion object kept as a hook for static-style extension functions.
     */
    public companion object
}
