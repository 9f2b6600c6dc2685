package ru.alneria.sdk.map

/**
 * Enumeration of animation playback modes.
 */
enum class AnimationMode(val value: Int) {
    /**
     * Regular animation playback.
     */
    NORMAL(0),

    /**
     * Loop playback.
     */
    LOOP(1);

    /**
     * Empty, but it lets extensions be declared on AnimationMode.Companion.
     */
    companion object {
    }
}
