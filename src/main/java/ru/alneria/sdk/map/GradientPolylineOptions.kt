package ru.alneria.sdk.map

/**
 * Gradient polyline options.
 *
 * @property borderWidth Border width in logical pixels.
 * @property secondBorderWidth Second border width in logical pixels.
 * @property gradientLength Length of the gradient in logical pixels.
 * @property borderColor Border color.
 * @property secondBorderColor Second border color.
 * @property colors Colors of the polyline.
 * @property colorIndices Indices that determine the assignment of colors from the [colors] array to the corresponding polyline coordinates.
 */
@Suppress("unused")
data class GradientPolylineOptions(
        val borderWidth: LogicalPixel = LogicalPixel(0f),
        val secondBorderWidth: LogicalPixel = LogicalPixel(0f),
        val gradientLength: LogicalPixel = LogicalPixel(1f),
        val borderColor: Color = Color(),
        val secondBorderColor: Color = Color(),
        val colors: List<Color>,
        val colorIndices: ByteArray
) {
    companion object
}
