/*
 * Accepts any Long, null included, and does nothing with it.
 */
package com.zenrenix.taxophone.view.view.map.maps

internal object NoOpLongConsumer : (Long?) -> Unit {
    override fun invoke(value: Long?) {
        // No-op
    }
}
