package ru.alneria.sdk.map

import ru.alneria.sdk.NativeObject
import ru.alneria.sdk.ScreenSize
import ru.alneria.sdk.StatefulChannel
import ru.alneria.sdk.coordinates.GeoRect
import ru.alneria.sdk.geometry.Geometry

/**
 * Implements camera interface to view the map from various angles.
 */
open class BaseCamera(handle: Long) : NativeObject(handle) {
    /**
     * Returns density.
     */
    val deviceDensity: DeviceDensity
        get() = _deviceDensity()
    /**
     * The stateful channel for [deviceDensity].
     */
    val deviceDensityChannel: StatefulChannel<DeviceDensity>
        get() = _deviceDensityChannel()
    /**
     * PPI.
     */
    internal val devicePpi: DevicePpi
        get() = _devicePpi()
    /**
     * The stateful channel for [devicePpi].
     */
    internal val devicePpiChannel: StatefulChannel<DevicePpi>
        get() = _devicePpiChannel()
    /**
     * Maximum tilt restriction relative to the camera zoom level.
     */
    var maxTiltRestriction: StyleZoomToTiltRelation?
        get() = _maxTiltRestriction()
        set(value) {
            // The property is nullable, so null is passed through to native code as is.
            _setMaxTiltRestriction(value)
        }
    /**
     * The stateful channel for [maxTiltRestriction].
     */
    val maxTiltRestrictionChannel: StatefulChannel<StyleZoomToTiltRelation>
        get() = _maxTiltRestrictionChannel()
    /**
     * The padding of the visible area.
     */
    var padding: Padding
        get() = _padding()
        set(value) {
            // No Kotlin field stores the value. Reads and writes both go to native code every
            // time.
            _setPadding(value)
        }
    /**
     * The stateful channel for [padding].
     */
    val paddingChannel: StatefulChannel<Padding>
        get() = _paddingChannel()
    /**
     * The camera position.
     */
    var position: CameraPosition
        get() = _position()
        set(value) {
            // Sets the position directly with no animation. To alter several fields in one step,
            // use changePosition.
            _setPosition(value)
        }
    /**
     * Stateful chain for [position].
     */
    val positionChannel: StatefulChannel<CameraPosition>
        get() = _positionChannel()
    /**
     * Screen point of interest relative to which the camera is positioned.
     */
    var positionPoint: CameraPositionPoint
        get() = _positionPoint()
        set(value) {
            // Writes straight to native code. The getter reads the value back from native code
            // each time.
            _setPositionPoint(value)
        }
    /**
     * The stateful channel for [positionPoint].
     */
    val positionPointChannel: StatefulChannel<CameraPositionPoint>
        get() = _positionPointChannel()
    /**
     * Get camera projection for current viewport of the map.
     */
    val projection: Projection
        get() = _projection()
    /**
     * The viewport size.
     */
    var size: ScreenSize
        get() = _size()
        /**
         * Only this module can resize the viewport. Other callers can read size and observe
         * sizeChannel, but cannot set it.
         */
        internal set(value) {
            // Forwards the new viewport size to native code.
            _setSize(value)
        }
    /**
     * The stateful channel for [size].
     */
    val sizeChannel: StatefulChannel<ScreenSize>
        get() = _sizeChannel()
    /**
     * The map viewport restrictions.
     *
     *  All camera points will be within the size of the [viewportRestriction]
     *  whereas the camera zoom may be limited by the [ru.alneria.sdk.map.CameraZoomRestrictions] set.
     */
    var viewportRestriction: GeoRect?
        get() = _viewportRestriction()
        set(value) {
            // The parameter is nullable, so null is passed through to native code as is.
            _setViewportRestriction(value)
        }
    /**
     * The stateful channel for [viewportRestriction].
     */
    val viewportRestrictionChannel: StatefulChannel<GeoRect>
        get() = _viewportRestrictionChannel()
    /**
     * The exact visible area as multipolygon.
     */
    val visibleArea: Geometry
        get() = _visibleArea()
    /**
     * A geographic rectangle, outside of which no part of the map is visible.
     *
     * In case of the tilted camera, will contain a significant free area between the screen
     * and the map.
     */
    val visibleRect: GeoRect
        get() = _visibleRect()
    /**
     * The stateful channel for [visibleRect].
     */
    val visibleRectChannel: StatefulChannel<GeoRect>
        get() = _visibleRectChannel()
    /**
     * The restrictions on the camera's zoom level range.
     */
    var zoomRestrictions: CameraZoomRestrictions
        get() = _zoomRestrictions()
        set(value) {
            // Writes straight to native code. Nothing is kept in Kotlin.
            _setZoomRestrictions(value)
        }
    /**
     * The stateful channel for [zoomRestrictions].
     */
    val zoomRestrictionsChannel: StatefulChannel<CameraZoomRestrictions>
        get() = _zoomRestrictionsChannel()

    /**
     * Changes the camera [position] at the same time,
     * use when making multiple changes to the CameraPosition.
     *
     * @param change Camera [position] change.
     *        May be partly `Some` and `None` to avoid unnecessay recalculation
     *        of unchanged values.
     */
    external fun changePosition(change: CameraPositionChange)
    /**
     * Get snapshot of current map's camera. Does not change after camera change..
     */
    external fun clone(): BaseCamera

    /**
     * Method for native usage only.
     */
    external fun `$setDevicePpi`(devicePpi: DevicePpi, deviceDensity: DeviceDensity)

    /**
     * These private natives back the public properties. Each property read or write invokes
     * exactly one of them, with no caching.
     */
    private external fun _deviceDensity(): DeviceDensity
    private external fun _deviceDensityChannel(): StatefulChannel<DeviceDensity>
    private external fun _devicePpi(): DevicePpi
    private external fun _devicePpiChannel(): StatefulChannel<DevicePpi>
    private external fun _maxTiltRestriction(): StyleZoomToTiltRelation?
    private external fun _maxTiltRestrictionChannel(): StatefulChannel<StyleZoomToTiltRelation>
    private external fun _padding(): Padding
    private external fun _paddingChannel(): StatefulChannel<Padding>
    private external fun _position(): CameraPosition
    private external fun _positionChannel(): StatefulChannel<CameraPosition>
    private external fun _positionPoint(): CameraPositionPoint
    private external fun _positionPointChannel(): StatefulChannel<CameraPositionPoint>
    private external fun _projection(): Projection
    private external fun _setMaxTiltRestriction(relation: StyleZoomToTiltRelation?)
    private external fun _setPadding(padding: Padding)
    private external fun _setPosition(position: CameraPosition)
    private external fun _setPositionPoint(positionPoint: CameraPositionPoint)
    /**
     * Reached only through the internal setter of size.
     */
    private external fun _setSize(size: ScreenSize)
    private external fun _setViewportRestriction(rect: GeoRect?)
    private external fun _setZoomRestrictions(restrictions: CameraZoomRestrictions)
    private external fun _size(): ScreenSize
    private external fun _sizeChannel(): StatefulChannel<ScreenSize>
    private external fun _viewportRestriction(): GeoRect?
    private external fun _viewportRestrictionChannel(): StatefulChannel<GeoRect>
    private external fun _visibleArea(): Geometry
    private external fun _visibleRect(): GeoRect
    private external fun _visibleRectChannel(): StatefulChannel<GeoRect>
    private external fun _zoomRestrictions(): CameraZoomRestrictions
    private external fun _zoomRestrictionsChannel(): StatefulChannel<CameraZoomRestrictions>

    /**
     * Empty, but it lets extensions be declared on BaseCamera.Companion.
     */
    companion object {
    }
}
