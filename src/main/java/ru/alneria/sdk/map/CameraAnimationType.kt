package ru.alneria.sdk.map

/**
 * Camera animation type.
 */
enum class CameraAnimationType(val value: Int) {
    /**
     * Default transition algorithm for the current SDK version.
     */
    DEFAULT(0),

    /**
     * The camera moves in a straight linear fashion between locations, without displacing the objects in the frame,
     * even if the same objects are visible in both locations.
     */
    LINEAR(1),

    /**
     * The camera trajectory is calculated so that, if possible, the same object remains in the frame.
     */
    SHOW_BOTH_POSITIONS(2);

    /**
     * Empty, but it lets extensions be declared on CameraAnimationType.Companion.
     */
    companion object {
    }
}
