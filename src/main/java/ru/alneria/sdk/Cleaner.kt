/*
 * Runs registered actions after their objects become phantom reachable: a daemon thread blocks on
 * the shared reference queue and cleans each enqueued reference.
 */
package ru.alneria.sdk

import java.lang.ref.ReferenceQueue

internal class Cleaner {
    private val thread: Thread
    private val list = CleanableRefList()
    private val queue = ReferenceQueue<Any>()

    fun register(obj: Any, action: () -> Unit): Cleanable {
        return CleanableRef(obj, queue, action, list)
    }

    init {
        thread = Thread {
            while (true) {
                // Only CleanableRef objects are registered with this queue, so each enqueued item
                // can be cast and cleaned.
                val ref = queue.remove()
                if (ref != null) {
                    (ref as Cleanable).clean()
                }
            }
        }.apply {
            isDaemon = true
            name = "2GIS Cleaner"
            start()
        }
    }
}
