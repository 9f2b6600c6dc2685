/*
 * A follow controller created natively with an animation duration that defaults to 300 ms; it can
 * set a target style zoom or a minimum-to-maximum range for it.
 */
package ru.alneria.sdk.map

import ru.alneria.sdk.Duration

/**
 * Контроллер слежения, управляющий стилевым зумом.
 */
class StyleZoomFollowController(handle: Long) :
    FollowController(handle) {
    constructor(animationDuration: Duration = Duration.ofMilliseconds(300L))
        : this(_constructor(animationDuration))

    external fun setStyleZoom(zoom: StyleZoom)

    external fun setStyleZoomRange(minZoom: StyleZoom, maxZoom: StyleZoom)

    companion object {
        @JvmStatic
        private external fun _constructor(duration: Duration): Long
    }
}
