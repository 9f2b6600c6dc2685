/*
 * Adds one to the value. At Long.MAX_VALUE, overflow wraps it to negative.
 */
package com.zenrenix.taxophone.view.view.map.maps

internal object IncrementCounter : (Long) -> Long {
    override fun invoke(value: Long): Long = value + 1
}
