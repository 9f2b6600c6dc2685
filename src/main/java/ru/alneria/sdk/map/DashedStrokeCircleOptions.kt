/*
 * Mirrors the polyline dash options, with zero defaults, as a separate type for circle strokes.
 */
package ru.alneria.sdk.map

/**
 * Dash pattern of a circle's stroke: length of each dash and of the gap after it.
 */
data class DashedStrokeCircleOptions(
    val dashLength: LogicalPixel = LogicalPixel(0f),
    val dashSpaceLength: LogicalPixel = LogicalPixel(0f)
) {
    companion object
}
