/*
 * Wraps a native map data source by its handle and lets callers mark lists of object ids as
 * highlighted or not. The current highlighted set can be read directly or followed through a
 * stateful channel, and companion factories build sources from a context.
 */
package ru.alneria.sdk.map

import ru.alneria.sdk.Context
import ru.alneria.sdk.DgisObjectId
import ru.alneria.sdk.StatefulChannel

class DgisSource(handle: Long): Source(handle) {
    external fun setHighlighted(`objects`: List<DgisObjectId>, highlighted: Boolean)
    val highlightedObjects: List<DgisObjectId>
        get() = _highlightedObjects()

    val highlightedObjectsChannel: StatefulChannel<List<DgisObjectId>>
        get() = _highlightedObjectsChannel()

    private external fun _highlightedObjects(): List<DgisObjectId>

    private external fun _highlightedObjectsChannel(): StatefulChannel<List<DgisObjectId>>

    companion object {
        @JvmStatic
        external fun createDgisSource(context: Context): Source

        @JvmStatic
        external fun `$createCommercialDgisSource`(context: Context): Source

        @JvmStatic
        external fun `$createImmersiveRoadsDgisSource`(context: Context): Source
    }
}
