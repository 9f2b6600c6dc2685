/*
 * True when the value reaches threshold or goes past it. The Int threshold is compared as a Long.
 */
package com.zenrenix.taxophone.view.view.map.maps

internal class ThresholdCheck(private val threshold: Int) : (Long) -> Boolean {
    override fun invoke(value: Long): Boolean = value >= threshold
}
