/*
 * Builds an osmdroid online tile source from one URL template read from the customization
 * settings, with the zoom limits and tile size taken from MapConstants.
 */
package app.map2;

import org.osmdroid.util.MapTileIndex;

import org.osmdroid.tileprovider.tilesource.OnlineTileSourceBase;

public abstract class CustomMapSource extends MapConstants {
    public static CustomTileSource create() {
        String[] urls = new String[]{MapPreferences.getCustomMapSource()};
        // mapHeight holds the minimum zoom and mapWidth the maximum, so the base class receives
        // them in min-then-max order.
        return new CustomTileSource("CustomMap", CustomMapSource.mapHeight, CustomMapSource.mapWidth, CustomMapSource.tileSize, ".png", urls);
    }

    public static class CustomTileSource extends OnlineTileSourceBase {
        CustomTileSource(String name, int mapWidth, int mapHeight, int tileSize, String fileExtension, String... urls) {
            super(name, mapWidth, mapHeight, tileSize, fileExtension, urls);
        }

        @Override
        public String getTileURLString(long pMapTileIndex) {
            // The template's first, second and third format arguments are zoom, x and y, in that
            // order.
            return String.format(
                    getBaseUrl(),
                    Integer.valueOf(MapTileIndex.getZoom(pMapTileIndex)),
                    Integer.valueOf(MapTileIndex.getX(pMapTileIndex)),
                    Integer.valueOf(MapTileIndex.getY(pMapTileIndex))
            );
        }
    }
}
