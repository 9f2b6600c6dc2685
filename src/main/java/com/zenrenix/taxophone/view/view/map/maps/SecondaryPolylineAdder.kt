/*
 * Builds one polyline from optionsArray, reading slot count minus index, and records it in
 * routePolylines. Entries that are null or have fewer than two points are skipped. A
 * NativeException drops only that polyline.
 */
package com.zenrenix.taxophone.view.view.map.maps

import ru.alneria.sdk.NativeException
import ru.alneria.sdk.map.Polyline
import ru.alneria.sdk.map.PolylineOptions

internal class SecondaryPolylineAdder(
    private val count: Int,
    private val optionsArray: Array<PolylineOptions?>,
    private val controller: MapViewController
) : (Long) -> Unit {

    override fun invoke(index: Long) {
        // Example: count 3 and index 2 reads slot 1. The slot must lie inside the array, or the
        // access throws.
        val returnIndex = count - index.toInt()
        val options = optionsArray[returnIndex]
        if (options != null && options.points.size >= 2) {
            try {
                val polyline = Polyline(options)
                // A null mapObjectManager skips drawing but still records the polyline in
                // routePolylines.
                controller.mapObjectManager?.addObject(polyline)
                controller.routePolylines.add(polyline)
            } catch (_: NativeException) {
                // Ignore polyline creation errors
            }
        }
    }
}
