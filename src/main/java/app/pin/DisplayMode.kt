/*
 * Each constant names one page of the PIN screen, and NONE names no page at all.
 */
package app.pin

/**
 * What the PIN screen shows: nothing, the intro, the code input, the fingerprint or face unlock
 * offer, or the code reset.
 */
enum class DisplayMode {
    NONE, INTRO, CODE_INPUT, FINGER_INFO, FACE_INFO, CODE_RESET
}
