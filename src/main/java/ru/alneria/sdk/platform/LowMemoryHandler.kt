/*
 * Registers on the application context so that it lives as long as the process. On a low-memory
 * callback, or on a high enough trim level, it asks the system memory manager of the SDK context
 * to shrink. Configuration changes are ignored.
 */
package ru.alneria.sdk.platform

import android.content.ComponentCallbacks2
import android.content.Context
import android.content.res.Configuration
import ru.alneria.sdk.DGis
import ru.alneria.sdk.Global

/**
 * Asks the SDK to reduce its memory use when the system reports low memory.
 */
internal class LowMemoryHandler : ComponentCallbacks2 {

    fun register(context: Context) {
        context.applicationContext.registerComponentCallbacks(this)
    }

    override fun onTrimMemory(level: Int) {
        // Example: RUNNING_MODERATE (5) is ignored, while RUNNING_LOW (10), RUNNING_CRITICAL (15)
        // and UI_HIDDEN (20) all trigger a reduction.
        if (level >= ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW) {
            reduceMemoryUsage()
        }
    }

    override fun onLowMemory() {
        reduceMemoryUsage()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {}

    private fun reduceMemoryUsage() {
        Global.getSystemMemoryManager(DGis.context()).reduceMemoryUsage()
    }
}
