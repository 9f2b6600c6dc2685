package ru.alneria.sdk

/**
 * [Float] backed metering measurement units.
 *
 * @property value Number of meters equal to this measurement unit.
 *
 */
data class Meter @JvmOverloads constructor(
    val value: Float = 0.0f
) {
    /**
     * Empty companion object lets extension functions be declared on Meter itself.
     */
    companion object {}
}
