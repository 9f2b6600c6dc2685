package ru.alneria.sdk.map

import java.util.EnumSet
import ru.alneria.sdk.NativeObject
import ru.alneria.sdk.coordinates.GeoPoint

/**
 * Class for managing gestures.
 */
@Suppress("unused")
class GestureManager(handle: Long) : NativeObject(handle) {
    /**
     * Each property below reads or writes native state on every access; nothing is cached on this
     * side.
     */
    private external fun _scalingSettings(): ScalingSettings
    private external fun _setScalingSettings(scalingSettings: ScalingSettings)
    private external fun _rotationSettings(): RotationSettings
    private external fun _setRotationSettings(rotationSettings: RotationSettings)
    private external fun _setEnabledGestures(enabledGestures: EnumSet<Gesture>)
    private external fun _enabledGestures(): EnumSet<Gesture>
    private external fun _multitouchShiftSettings(): MultiTouchShiftSettings
    private external fun _setMultitouchShiftSettings(scrollingSettings: MultiTouchShiftSettings)
    private external fun _tiltSettings(): TiltSettings
    private external fun _setTiltSettings(tiltSettings: TiltSettings)

    /**
     * Gesture scaling settings.
     */
    var scalingSettings: ScalingSettings get() = _scalingSettings(); set(value) {
        _setScalingSettings(value)
    }

    /**
     * Gesture rotating settings.
     */
    var rotationSettings: RotationSettings get() = _rotationSettings(); set(value) {
        _setRotationSettings(value)
    }

    /**
     * Gesture turn on and off settings.
     * Uses enumeration [Gesture] as arguments: SHIFT, ROTATION, SCALING, MULTI_TOUCH_SHIFT, TILT.
     */
    var enabledGestures: EnumSet<Gesture> get() = _enabledGestures(); set(value) {
        // The whole set replaces the enabled gestures; use enableGesture or disableGesture to
        // change just one.
        _setEnabledGestures(value)
    }

    /**
     * Multi-touch shift settings.
     */
    var multitouchShiftSettings: MultiTouchShiftSettings get() = _multitouchShiftSettings(); set(value) {
        _setMultitouchShiftSettings(value)
    }

    /**
     * Map tilt settings.
     */
    var tiltSettings: TiltSettings get() = _tiltSettings(); set(value) {
        _setTiltSettings(value)
    }

    /**
     * Enable gesture.
     * @param gesture - being enabled gesture.
     */
    external fun enableGesture(gesture: Gesture)

    /**
     * Disable gesture.
     * @param gesture - being disabled gesture.
     */
    external fun disableGesture(gesture: Gesture)

    /**
     * Check if the gesture is enabled.
     * @param gesture - checking gesture.
     */
    external fun gestureEnabled(gesture: Gesture): Boolean

    /**
     * Set the settings for map position point.
     * @param settings - settings for the point.
     */
    external fun setSettingsAboutMapPositionPoint(settings: EventsProcessingSettings)

    /**
     * Set target point.
     * @param point - point in GeoPoint coordinates.
     */
    external fun setTargetGeoPoint(point: GeoPoint)

    /**
     * Set of gestures that conflict with one another.
     * @param gestures - list of gestures.
     */
    external fun setMutuallyExclusiveGestures(gestures: List<EnumSet<Gesture>>)

    companion object
}
