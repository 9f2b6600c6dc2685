/*
 * Builds a map from native code: the no-argument constructor asks native code for a fresh builder
 * pointer, and each setter records one option and returns the builder, so calls can be chained.
 * createMap(context) starts building and hands back a Future for the Map instead of the builder.
 * Style comes either from a Style object or from a file read through a Context.
 */
package ru.alneria.sdk.map

import ru.alneria.sdk.Context
import ru.alneria.sdk.File
import ru.alneria.sdk.Future
import ru.alneria.sdk.NativeObject
import ru.alneria.sdk.ScreenSize

class MapBuilder internal constructor(nativePtr: Long) : NativeObject(nativePtr) {
    constructor() : this(_constructor())

    companion object {
        @JvmStatic
        private external fun _constructor(): Long
    }

    external fun setAttribute(name: String, value: AttributeValue): MapBuilder

    external fun setAttributes(attributes: kotlin.collections.Map<String, AttributeValue>): MapBuilder

    external fun setPosition(position: CameraPosition): MapBuilder

    external fun setPositionPoint(position: CameraPositionPoint): MapBuilder

    external fun setSize(size: ScreenSize): MapBuilder

    external fun setBackgroundColor(color: Color): MapBuilder

    external fun setDevicePpi(ppi: DevicePpi, density: DeviceDensity): MapBuilder

    external fun setZoomRestrictions(restrictions: CameraZoomRestrictions): MapBuilder

    external fun setFollowController(controller: FollowController): MapBuilder

    /**
     * Unlike the setters, this returns a Future, so the Map is delivered asynchronously rather
     * than at return.
     */
    external fun createMap(context: Context): Future<Map>

    /**
     * This overload takes the style as a File resolved with a Context; the overload below takes a
     * ready Style object.
     */
    external fun setStyle(context: Context, file: File): MapBuilder

    external fun setFontIconSizeMultiplier(multiplier: Float): MapBuilder

    external fun setSystemFontIconSizeMultiplier(multiplier: Float): MapBuilder

    external fun setStyle(style: Style): MapBuilder

    external fun addSource(source: Source): MapBuilder

    external fun setBehaviour(behaviour: CameraBehaviour): MapBuilder

    external fun setGraphicsPreset(preset: GraphicsPreset): MapBuilder

    external fun setVisibilityState(state: MapVisibilityState): MapBuilder
}
