/*
 * Thin wrapper over a native object: each property calls into native code on every access, either
 * for the current value or for a channel that can be subscribed to, and onClicked passes a button
 * press to native code.
 */
package ru.alneria.sdk.map

import ru.alneria.sdk.NativeObject
import ru.alneria.sdk.StatefulChannel

public class MyLocationControlModel(handle: Long) : NativeObject(handle) {
    public val followState: CameraFollowState
        get() = _followState()
    public val followStateChannel: StatefulChannel<CameraFollowState>
        get() = _followStateChannel()

    public val isEnabled: Boolean
        get() = _isEnabled()
    public val isEnabledChannel: StatefulChannel<Boolean>
        get() = _isEnabledChannel()

    /**
     * Gets a native handle for the given map and passes it to the primary constructor.
     */
    public constructor(map: Map) : this(_constructor(map))

    public external fun onClicked()

    private external fun _followState(): CameraFollowState
    private external fun _followStateChannel(): StatefulChannel<CameraFollowState>

    private external fun _isEnabled(): Boolean
    private external fun _isEnabledChannel(): StatefulChannel<Boolean>

    public companion object {
        @JvmStatic
        private external fun _constructor(map: Map): Long
    }
}
