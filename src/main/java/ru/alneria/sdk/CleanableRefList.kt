/*
 * Doubly linked list of CleanableRef nodes that inserts at the head. remove reports whether the
 * node was still linked, so callers act only once.
 */
package ru.alneria.sdk

internal class CleanableRefList {
    private var head: CleanableRef? = null

    @Synchronized
    fun add(ref: CleanableRef) {
        ref.next = head
        head?.let { it.prev = ref }
        head = ref
    }

    @Synchronized
    fun remove(ref: CleanableRef): Boolean {
        val next = ref.next
        val prev = ref.prev
        // A node with no neighbours that is not head is already unlinked; a lone head passes this
        // check and leaves head null.
        if (next == null && prev == null && ref != head) {
            return false
        }

        ref.next = null
        ref.prev = null

        if (prev != null) {
            prev.next = next
        } else {
            head = next
        }
        next?.let { it.prev = prev }

        return true
    }
}
