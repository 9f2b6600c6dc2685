package ru.alneria.sdk.map

/**
 * Sprite anchor. Specifies the location of the sprite's visual link to the target geographical [ru.alneria.sdk.coordinates.GeoPoint].
 * The values specify the relative anchor coordinates. For example, x = 0 is the left boundary, x = 1 is the right boundary, y = 0 is the top boundary, y = 1 is the bottom boundary.
 */
data class Anchor(
    /**
     * X-axis relative anchor coordinate.
     */
    val x: Float = 0.5.toFloat(),
    /**
     * Y-axis relative anchor coordinate.
     */
    val y: Float = 0.5.toFloat()
) {
    /**
     * Empty, but it gives extensions a place on Anchor.Companion. The 0.5 defaults above put the
     * anchor at the sprite's centre.
     */
    companion object {
    }
}
