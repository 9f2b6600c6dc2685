package ru.alneria.sdk.map

/**
 * position has no default and may be null, so callers must always state it. tilt defaults to
 * FollowTilt.OFF.
 */
data class CameraBehaviour(
    /**
     * The camera's zoom follows its motion along the trajectory or remains unchaged.
     * Also controls the behaviour of the follow position vs. the screen as well as the
     * behaviour of the icon of the current position.
     */
    val position: FollowPosition?,
    /**
     * Turns the camera's tilt on or off.
     */
    val tilt: FollowTilt = FollowTilt.OFF
) {
    /**
     * Empty, but it lets extensions be declared on CameraBehaviour.Companion.
     */
    companion object {
    }
}
