package ru.alneria.sdk.map

import ru.alneria.sdk.NativeObject

/**
 * Контроллер, определяющий режим следования камеры за пользователем.
 */
open class FollowController(handle: Long): NativeObject(handle) {
    /**
     * Open so that concrete follow modes can extend this native wrapper.
     */
    companion object
}
