@file:JvmName("MapGlobal")

package ru.alneria.sdk.map

import ru.alneria.sdk.Context
import ru.alneria.sdk.ScreenSize
import ru.alneria.sdk.coordinates.Bearing
import ru.alneria.sdk.coordinates.Latitude
import ru.alneria.sdk.geometry.Geometry

/**
 * Tilt relation taken from the default style.
 */
external fun createDefaultStyleZoomToTiltRelation(): StyleZoomToTiltRelation

external fun createDefaultMaxTiltRestriction(): StyleZoomToTiltRelation

/**
 * Builds a relation from explicit points; each style zoom maps to one tilt, as the map keys
 * require.
 */
external fun createStyleZoomToTiltRelation(zoomToTilt: kotlin.collections.Map<StyleZoom, Tilt>): StyleZoomToTiltRelation

/**
 * Parses GeoJSON text into map objects; parseGeoJsonFile does the same from a path.
 */
external fun parseGeoJson(json: String): List<GeometryMapObject>

external fun parseGeoJsonFile(path: String): List<GeometryMapObject>

/**
 * The JVM name is changed, so Java callers do not see this under the plain name createImage.
 */
@JvmName("\$createImage")
external fun createImage(context: Context, imageLoader: ImageLoader): Image

/**
 * Both conversions depend on latitude, so the same zoom converts differently at different
 * latitudes.
 */
external fun projectionZToStyleZ(
    zoom: Zoom,
    latitude: Latitude,
): StyleZoom

external fun styleZToProjectionZ(
    styleZoom: StyleZoom,
    latitude: Latitude,
): Zoom

/**
 * Returns position of the map which centers and fits in screen bounds all objects
 *
 * @param camera Is required to evaluate aspect ratio and fov.
 * @param objects Source of geometry to fit the map in it.
 * @param relation Relation between tilt and zoom in style. If null uses relation from default style.
 * @param size Size of map view that can differ from real map size. If null uses the real map view size.
 */
external fun zoomOutToFit(
    camera: BaseCamera,
    objects: List<SimpleMapObject>,
    relation: StyleZoomToTiltRelation? = null,
    size: ScreenSize? = null,
): CameraPosition

/**
 * Returns position of the map which centers and fits in screen bounds the geometry
 *
 * @param camera Is required to evaluate aspect ratio and fov.
 * @param geometry Source of geometry to fit the map in it.
 * @param relation Relation between tilt and zoom in style. If null uses relation from default style.
 * @param size Size of map view that can differ from real map size. If null uses real map view size.
 */
external fun zoomOutToFit(
    camera: BaseCamera,
    geometry: Geometry,
    relation: StyleZoomToTiltRelation? = null,
    size: ScreenSize? = null,
): CameraPosition

/**
 * Returns camera position for given objects.
 *
 * @param camera Is required to evaluate aspect ratio and fov.
 * @param objects Source of geometry to calculate position.
 * @param relation Relation between tilt and zoom in style. If null uses relation from default style.
 * @param padding Additional padding around given bounds.
 * @param tilt Tilt in degree. If null uses tilt before zoomout.
 * @param bearing Bearing in degree. If null uses bearing before zoomout.
 * @param size Size of map view that can differ from real map size. If null uses real map view size.
 */
external fun calcPosition(
    camera: BaseCamera,
    objects: List<SimpleMapObject>,
    relation: StyleZoomToTiltRelation? = null,
    padding: Padding? = null,
    tilt: Tilt? = null,
    bearing: Bearing? = null,
    size: ScreenSize? = null,
): CameraPosition

/**
 * Returns camera position for given geometry.
 *
 * @param camera Is required to evaluate aspect ratio and fov.
 * @param geometry Source of geometry to calculate position.
 * @param relation Relation between tilt and zoom in style. If null uses relation from default style.
 * @param padding Additional padding around given bounds.
 * @param tilt Tilt in degree. If null uses tilt before zoomout.
 * @param bearing Bearing in degree. If null uses bearing before zoomout.
 * @param size Size of map view that can differ from real map size. If null uses real map view size.
 */
external fun calcPosition(
    camera: BaseCamera,
    geometry: Geometry,
    relation: StyleZoomToTiltRelation? = null,
    padding: Padding? = null,
    tilt: Tilt? = null,
    bearing: Bearing? = null,
    size: ScreenSize? = null,
): CameraPosition
