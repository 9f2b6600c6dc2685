/*
 * Predicate that is true when the value is at least minimum. The Int is widened to Long for the
 * comparison.
 */
package com.zenrenix.taxophone.view.view.map.maps

internal class MinimumCheck(private val minimum: Int) : (Long) -> Boolean {
    override fun invoke(value: Long): Boolean = value >= minimum
}
