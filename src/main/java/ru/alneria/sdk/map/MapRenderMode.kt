/*
 * Reordering or inserting constants would change the ordinal that each attribute value selects.
 */
package ru.alneria.sdk.map

/**
 * View the map renders into: a SurfaceView or a TextureView. The order follows the
 * dgis_renderMode attribute values (0 surface, 1 texture).
 */
enum class MapRenderMode {
    SURFACE,
    TEXTURE;

    companion object
}
