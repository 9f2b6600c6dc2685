/*
 * Forwards process-wide foreground and background changes to the native layer. The instance
 * observes ProcessLifecycleOwner from construction until shutdown, maps each event to an active
 * flag, and passes it with nativeId to sendApplicationStateChanged.
 */
package ru.alneria.sdk.platform

import android.os.Handler
import android.os.Looper
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import ru.alneria.sdk.NativeProxy

// Manager which send application state changes to base layer.
internal class ApplicationStateManager(private val nativeId: Long) : NativeProxy(nativeId), LifecycleEventObserver {
    /**
     * Lifecycle observers must be added on the main thread, so from any other thread the
     * registration is posted there.
     */
    init {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            ProcessLifecycleOwner.get().lifecycle.addObserver(this)
        } else {
            Handler(Looper.getMainLooper()).post {
                ProcessLifecycleOwner.get().lifecycle.addObserver(this)
            }
        }
    }

    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        // Create, start and resume count as active; pause, stop, destroy and any other event
        // report inactive.
        val active = when (event) {
            Lifecycle.Event.ON_CREATE,
            Lifecycle.Event.ON_START,
            Lifecycle.Event.ON_RESUME -> true
            else -> false
        }

        sendApplicationStateChanged(nativeId, active)
    }

    private external fun sendApplicationStateChanged(id: Long, active: Boolean)

    /**
     * Always posted, so if construction also posted, removal runs after the pending addition in
     * the same main queue.
     */
    fun shutdown() {
        Handler(Looper.getMainLooper()).post {
            ProcessLifecycleOwner.get().lifecycle.removeObserver(this)
        }
    }
}
