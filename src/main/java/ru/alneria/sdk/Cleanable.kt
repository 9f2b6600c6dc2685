/*
 * Internal one-method contract; nothing here enforces the once-only rule, so each implementation
 * must keep it.
 */
package ru.alneria.sdk

/**
 * A cleanup action registered with [Cleaner]; it runs at most once, either when [clean] is called or
 * when the registered object becomes unreachable.
 */
internal interface Cleanable {
    fun clean()
}
