/*
 * Runs a map on an Android Auto surface. createAndInitMap builds the map asynchronously from the
 * surface's dpi and size, then initMap adds a renderer and a surface provider and bundles them in
 * a MapContainer. Later calls take that container to show or hide the map, replace or drop its
 * surface, and close it with destroyMap. scaleMap and scrollMap send a gesture to the map as a
 * begin event, one scaling or shift event and an end event.
 */
package ru.alneria.sdk.androidauto

import android.os.SystemClock
import androidx.car.app.SurfaceContainer
import kotlin.math.log
import ru.alneria.sdk.Context
import ru.alneria.sdk.Duration
import ru.alneria.sdk.Future
import ru.alneria.sdk.ScreenSize
import ru.alneria.sdk.createDefaultSource
import ru.alneria.sdk.map.AttributeValue
import ru.alneria.sdk.map.DeviceDensity
import ru.alneria.sdk.map.DevicePpi
import ru.alneria.sdk.map.DirectMapControlBeginEvent
import ru.alneria.sdk.map.DirectMapControlEndEvent
import ru.alneria.sdk.map.DirectMapScalingEvent
import ru.alneria.sdk.map.DirectMapShiftEvent
import ru.alneria.sdk.map.Map
import ru.alneria.sdk.map.MapBuilder
import ru.alneria.sdk.map.MapOptions
import ru.alneria.sdk.map.MapRenderer
import ru.alneria.sdk.map.MapSurfaceProvider
import ru.alneria.sdk.map.MapTheme
import ru.alneria.sdk.map.MapVisibilityState
import ru.alneria.sdk.map.ScreenPoint
import ru.alneria.sdk.map.ScreenShift

internal fun createAndInitMap(
    sdkContext: Context,
    mapOptions: MapOptions,
    surfaceContainer: SurfaceContainer,
    resultCallback: (MapContainer) -> Unit,
    errorCallback: (Exception) -> Unit,
): AutoCloseable {
    val createMapFuture = createMap(
        sdkContext,
        mapOptions,
        DevicePpi(surfaceContainer.dpi.toFloat()),
        ScreenSize(surfaceContainer.width, surfaceContainer.height)
    )
    // initMap runs only after the future yields a map. On failure only errorCallback is called.
    createMapFuture.onComplete(
        { mapResult ->
            val initMapResult = initMap(mapResult, mapOptions, surfaceContainer)
            resultCallback(initMapResult)
        },
        { err ->
            errorCallback(err)
        }
    )
    // The future itself is returned as the AutoCloseable, so closing the result closes the
    // map-creation future.
    return createMapFuture
}

internal fun createMap(sdkContext: Context, mapOptions: MapOptions, devicePpi: DevicePpi, screenSize: ScreenSize): Future<Map> {
    val mapBuilder = MapBuilder()

    // A missing theme falls back to the default theme, and missing sources fall back to a single
    // default source built from the SDK context.
    val mapTheme = mapOptions.mapTheme ?: MapTheme.defaultTheme
    mapBuilder.setAttribute("theme", AttributeValue(mapTheme.name))

    val sources = mapOptions.sources ?: listOf(createDefaultSource(sdkContext))
    sources.forEach(mapBuilder::addSource)

    mapBuilder.setSize(screenSize)
    // Density is the ppi divided by 160, so a 320 dpi surface gives a density of 2.0.
    mapBuilder.setDevicePpi(devicePpi, DeviceDensity(devicePpi.value / 160))
    mapBuilder.setPosition(mapOptions.position)
    mapBuilder.setAttributes(mapOptions.mapAttributes)
    mapOptions.styleFile?.let { mapBuilder.setStyle(sdkContext, it) }
    mapOptions.fontIconSizeMultiplier?.let { mapBuilder.setFontIconSizeMultiplier(it.toFloat()) }
    mapOptions.graphicsPreset?.let { mapBuilder.setGraphicsPreset(it) }

    return mapBuilder.createMap(sdkContext)
}

internal fun initMap(map: Map, mapOptions: MapOptions, surfaceContainer: SurfaceContainer): MapContainer {
    val mapRenderer = MapRenderer.create(map).also {
        it.setMaxFps(mapOptions.maxFps, mapOptions.powerSavingMaxFps)
    }

    val mapSurfaceProvider = MapSurfaceProvider.get(map).also {
        it.setSurface(surfaceContainer.surface, ScreenSize(surfaceContainer.width, surfaceContainer.height))
    }
    return MapContainer(map, mapRenderer, mapSurfaceProvider)
}

internal fun destroyMap(mapContainer: MapContainer) {
    // Hiding first deactivates the surface provider and marks the map hidden. The renderer and
    // surface provider, both obtained from the map, are then closed before the map itself.
    setMapHidden(mapContainer)
    mapContainer.renderer.close()
    mapContainer.surfaceProvider.close()
    mapContainer.map.close()
}

internal fun destroyMapSurface(mapContainer: MapContainer) {
    // Only the surface is dropped; the map, renderer and provider stay open, and setMapSurface can
    // attach a new surface later.
    mapContainer.surfaceProvider.destroySurface()
}

internal fun scaleMap(map: Map, focusX: Float, focusY: Float, scaleFactor: Float) {
    val duration = Duration(SystemClock.elapsedRealtime())

    val screenPoint = ScreenPoint(focusX, focusY)

    map.`$processEvent`(DirectMapControlBeginEvent())
    // The scale factor is sent as its base-2 logarithm, so a factor of 2 becomes 1, 0.5 becomes -1
    // and 1 becomes 0.
    map.`$processEvent`(DirectMapScalingEvent(log2(scaleFactor.toDouble()).toFloat(), duration, screenPoint))
    map.`$processEvent`(DirectMapControlEndEvent(duration))
}

private fun log2(x: Double) = log(x, 2.0)

internal fun scrollMap(map: Map, shiftX: Float, shiftY: Float) {
    val duration = Duration(SystemClock.elapsedRealtime())

    // The gesture shift is negated, so a scroll of (10, -5) becomes a map shift of (-10, 5), with
    // the pivot fixed at (0.5, 0.5).
    val screenShift = ScreenShift(-shiftX, -shiftY)
    val pivotPoint = ScreenPoint(0.5f, 0.5f)

    map.`$processEvent`(DirectMapControlBeginEvent())
    map.`$processEvent`(DirectMapShiftEvent(screenShift, pivotPoint, duration))
    map.`$processEvent`(DirectMapControlEndEvent(duration))
}

internal fun setMapHidden(mapContainer: MapContainer) {
    updateMapVisibility(mapContainer, false)
}

internal fun setMapSurface(mapContainer: MapContainer, surfaceContainer: SurfaceContainer) {
    mapContainer.surfaceProvider.setSurface(surfaceContainer.surface, ScreenSize(surfaceContainer.width, surfaceContainer.height))
}

internal fun setMapVisible(mapContainer: MapContainer) {
    updateMapVisibility(mapContainer, true)
}

internal fun updateMapVisibility(mapContainer: MapContainer, isVisible: Boolean) {
    // The provider's active flag and the map's visibility state are set together to the same
    // value.
    mapContainer.surfaceProvider.setActive(isVisible)
    mapContainer.map.mapVisibilityState = if (isVisible) MapVisibilityState.VISIBLE else MapVisibilityState.HIDDEN
}
