package ru.alneria.sdk.map

import ru.alneria.sdk.LevelId
import ru.alneria.sdk.Meter
import ru.alneria.sdk.coordinates.GeoPoint

/**
 * Options used to create new [CircleObject].
 *
 * @property position Position on map described by coordinates and [LevelId] if exists.
 * @property radius Radius of the circle.
 * @property color Color of the circle.
 * @property strokeWidth Width of circle's border in logical pixels.
 * @property strokeColor Color of circle's border.
 * @property dashedStrokeOptions Style settings  of the circle dashes.
 * @property visible Enables object visibility on map.
 * @property userData Optional user data attached to object.
 * @property zIndex Sets z-index of object.
 * @property levelId It is used to describe level properties in context of plans. If levelId is set then [position] must represent
 * the geographic coordinates of the level projection on the map.
 */
data class CircleOptions(
    val position: GeoPoint,
    val radius: Meter,
    val color: Color = Color(),
    val strokeWidth: LogicalPixel = LogicalPixel(0f),
    val strokeColor: Color = Color(),
    val dashedStrokeOptions: DashedStrokeCircleOptions? = null,
    val visible: Boolean = true,
    val userData: Any? = null,
    val zIndex: ZIndex = ZIndex(0),
    val levelId: LevelId? = null
) {
    companion object
}
