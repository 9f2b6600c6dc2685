package ru.alneria.sdk.map

/**
 * Determines how the animation has ended.
 */
enum class CameraAnimatedMoveResult(val value: Int) {
    /**
     * Reached the end of the animation.
     */
    FINISHED(0),

    /**
     * Cancelled by some event, such as a map gesture.
     */
    CANCELLED_BY_EVENT(1),

    /**
     * Cancelled by the application constructing the camera.
     */
    CANCELLED_BY_APPLICATION(2);

    /**
     * These numbers do not line up with CameraAnimatedMoveReason. There APPLICATION is 0, but
     * CANCELLED_BY_APPLICATION here is 2.
     */
    companion object {
    }
}
