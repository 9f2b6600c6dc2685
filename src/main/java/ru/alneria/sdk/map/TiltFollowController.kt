/*
 * Camera follow controller backed by a native object, whose handle is built natively from a style
 * zoom to tilt relation.
 */
package ru.alneria.sdk.map

class TiltFollowController(handle: Long) :
    FollowController(handle) {
    constructor(styleZoomToTilt: StyleZoomToTiltRelation) : this(_constructor(styleZoomToTilt))

    companion object {
        @JvmStatic
        private external fun _constructor(styleZoomToTilt: StyleZoomToTiltRelation): Long
    }
}
