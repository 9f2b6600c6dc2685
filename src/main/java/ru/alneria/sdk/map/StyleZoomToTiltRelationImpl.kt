/*
 * Implements StyleZoomToTiltRelation by asking native code for the tilt that matches a given style
 * zoom.
 */
package ru.alneria.sdk.map

import ru.alneria.sdk.NativeObject

/**
 * Нативная имплементация [StyleZoomToTiltRelation].
 */
internal class StyleZoomToTiltRelationImpl(handle: Long) :
    NativeObject(handle), StyleZoomToTiltRelation {

    override external fun styleZoomToTilt(zoom: StyleZoom): Tilt

    companion object
}
