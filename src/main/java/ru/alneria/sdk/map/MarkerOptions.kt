package ru.alneria.sdk.map

import ru.alneria.sdk.LevelId
import ru.alneria.sdk.geometry.GeoPointWithElevation

/**
 * The [MarkerOptions] class represents a set of parameters
 * requiring a custom marker.
 *
 * @property position Geographic coordinates (WGS84) of the center point of the marker.
 * @property iconMapDirection If the user specifies a direction object of type [MapDirection], the marker will be as if it is on the map in real time.
 * This means that the marker will follow any dragging and zooming done by the user or application.
 * If iconWidth is not defined, the icon scale at the specified iconMapDirection level will be preserved.
 * @property icon Marker image in `.svg`, `.png` or `.jpg` format.
 * @property text Text that will be rendered on an image.
 * @property anchor Start point of the marker.
 * @property textStyle Style used for rendering text on the marker image.
 * @property iconOpacity Opacity of the marker image.
 * @property visible The boolean value that indicates whether the marker is visible on the map.
 * @property draggable The boolean value that indicates whether the marker can be dragged along the map.
 * @property iconWidth The target width of the marker image in screen pixels. If this value isn't specified, it will be automatically calculated by scaling the image to the height of the text.
 * Specify the zero value if you want the marker to be displayed in the original size of the image.
 * @property zIndex The marker layer index.
 * @property levelId The identifier of the indoor map level to display the marker on.
 */
data class MarkerOptions(
    public val position: GeoPointWithElevation,
    public val icon: Image?,
    public val iconMapDirection: MapDirection? = null,
    public val anchor: Anchor = Anchor(0.5f, 0.5f),
    public val text: String? = null,
    public val textStyle: TextStyle? = null,
    public val iconOpacity: Opacity = Opacity(1.0f),
    public val visible: Boolean = true,
    public val draggable: Boolean = false,
    public val iconWidth: LogicalPixel = LogicalPixel(0f),
    public val userData: Any? = null,
    public val zIndex: ZIndex = ZIndex(0),
    public val animatedAppearance: Boolean = true,
    public val levelId: LevelId? = null,
    public val iconAnimationMode: AnimationMode = AnimationMode.NORMAL
) {
    /**
     * An empty companion object is declared so that extension functions can be attached to
     * MarkerOptions as if they were static members; removing it would break such extensions. The
     * defaults place the anchor at the image center (0.5, 0.5), full opacity, layer 0, and an
     * iconWidth of zero, which per the class docs keeps the image at its original size.
     */
    public companion object
}
