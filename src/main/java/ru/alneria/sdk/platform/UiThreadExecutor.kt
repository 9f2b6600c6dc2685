/*
 * One Handler on the main looper is made when the object initialises; tasks run on the main thread
 * in the order they are posted.
 */
package ru.alneria.sdk.platform

import android.os.Handler
import android.os.Looper
import java.util.concurrent.Executor

/**
 * Posts every task to the main looper, even when called on the main thread.
 */
internal object UiThreadExecutor : Executor {
    private val handler = Handler(Looper.getMainLooper())

    override fun execute(r: Runnable) {
        handler.post(r)
    }
}
