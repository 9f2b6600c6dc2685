package ru.alneria.sdk.map

/**
 * Enum determining the reason for cancelling the animation.
 */
enum class CameraAnimatedMoveReason(val value: Int) {
    /**
     * Cancelled by the application constructing the camera.
     */
    APPLICATION(0),

    /**
     * Cancelled by some event, such as a map gesture.
     */
    EVENT(1),

    /**
     * Camera interruption is caused by an internal SDK event.
     */
    INTERNAL(2);

    /**
     * Empty, but it lets extensions be declared on CameraAnimatedMoveReason.Companion.
     */
    companion object {
    }
}
