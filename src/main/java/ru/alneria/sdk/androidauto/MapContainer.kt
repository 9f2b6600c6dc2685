package ru.alneria.sdk.androidauto

import ru.alneria.sdk.map.Map
import ru.alneria.sdk.map.MapRenderer
import ru.alneria.sdk.map.MapSurfaceProvider

/**
 * A map created for the head unit together with the renderer and surface provider that draw it.
 */
internal class MapContainer(
    val map: Map,
    val renderer: MapRenderer,
    val surfaceProvider: MapSurfaceProvider,
)
