/*
 * Phantom reference whose cleanup action runs at most once. It links itself into a shared list,
 * which keeps it strongly reachable until it is enqueued and cleaned.
 */
package ru.alneria.sdk

import java.lang.ref.PhantomReference
import java.lang.ref.ReferenceQueue

internal class CleanableRef(
    obj: Any,
    queue: ReferenceQueue<Any>,
    private val action: () -> Unit,
    private val list: CleanableRefList
) : PhantomReference<Any>(obj, queue),
    Cleanable {
    var next: CleanableRef? = null
    var prev: CleanableRef? = null

    init {
        list.add(this)
    }

    override fun clean() {
        if (list.remove(this)) {
            clear()
            action.invoke()
        }
    }
}
