package ru.alneria.sdk.map

/**
 * Enumeration of graphics quality presets.
 *
 * @property LITE Minimalist preset.
 * @property NORMAL Normal preset.
 * @property IMMERSIVE The most realistic preset.
 */
@Suppress("unused")
enum class GraphicsPreset(val value: Int) {
    /**
     * Ordered from lightest to richest preset; the numbers are what native code receives.
     */
    LITE(0),
    NORMAL(1),
    IMMERSIVE(2);

    companion object
}
