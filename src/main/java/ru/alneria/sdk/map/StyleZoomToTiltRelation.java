/*
 * Function that gives a camera tilt for a style zoom level.
 */
package ru.alneria.sdk.map;

/** @hide */
public interface StyleZoomToTiltRelation {
    Tilt styleZoomToTilt(StyleZoom styleZoom);
}
