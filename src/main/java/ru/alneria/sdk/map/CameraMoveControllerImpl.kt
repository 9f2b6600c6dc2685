package ru.alneria.sdk.map

import ru.alneria.sdk.Duration
import ru.alneria.sdk.NativeObject

/**
 * [CameraMoveController] implementation accessing the native backend mobile SDK object.
 */
internal class CameraMoveControllerImpl internal constructor(handle: Long) : NativeObject(handle),
    CameraMoveController {
    /**
     * Both calls go straight to the native object behind the handle, and no state is kept in
     * Kotlin.
     */
    external override fun animationTime(): Duration

    /**
     * Returns the camera position at the given offset into the animation.
     */
    external override fun position(duration: Duration): CameraPosition

    companion object;
}
