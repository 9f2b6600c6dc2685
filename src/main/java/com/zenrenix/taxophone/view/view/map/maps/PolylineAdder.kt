/*
 * Turns one entry of optionsArray into a polyline, picking the slot from the end as count minus
 * the index. Null entries and entries with fewer than two points are skipped. A NativeException
 * while building a polyline drops only that entry, and the polyline is recorded in
 * animationPolylines.
 */
package com.zenrenix.taxophone.view.view.map.maps

import ru.alneria.sdk.NativeException
import ru.alneria.sdk.map.Polyline
import ru.alneria.sdk.map.PolylineOptions

internal class PolylineAdder(
    private val count: Int,
    private val optionsArray: Array<PolylineOptions?>,
    private val controller: MapViewController
) : (Long) -> Unit {

    override fun invoke(index: Long) {
        // Example: count 5 and index 1 gives slot 4; index 5 gives slot 0. count minus index must
        // stay within the array, or the access throws.
        val returnIndex = count - index.toInt()
        val options = optionsArray[returnIndex]
        if (options != null && options.points.size >= 2) {
            try {
                val polyline = Polyline(options)
                // If mapObjectManager is null, nothing is drawn, but the polyline is still added
                // to animationPolylines.
                controller.mapObjectManager?.addObject(polyline)
                controller.animationPolylines.add(polyline)
            } catch (_: NativeException) {
                // Ignore polyline creation errors
            }
        }
    }
}
