package ru.alneria.sdk.map

/**
 * Gestures list
 * @property SHIFT - shifting by swiping screen.
 * @property SCALING - scaling by pinching screen.
 * @property ROTATION - rotation around the target point by rotating two fingers.
 * @property MULTI_TOUCH_SHIFT - shifting with a simultaneous scaling and/or rotation.
 */
@Suppress("unused")
enum class Gesture(val value: Int) {
    /**
     * Values are single bits, so several gestures can be combined into one mask, e.g. SHIFT or
     * SCALING gives 0x3.
     */
    SHIFT(0x1),
    SCALING(0x2),
    ROTATION(0x4),
    MULTI_TOUCH_SHIFT(0x8),
    /**
     * TILT uses the next free bit, 0x10.
     */
    TILT(0x10);

    companion object
}
