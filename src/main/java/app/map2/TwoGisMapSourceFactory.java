/*
 * Provides an osmdroid tile source for 2GIS tiles. Four host templates share one format, and each
 * tile URL is filled with x, y, zoom and a maps version read from app resources.
 */
package app.map2;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.TaxophoneApplication;

import org.osmdroid.util.MapTileIndex;

import org.osmdroid.tileprovider.tilesource.OnlineTileSourceBase;

public abstract class TwoGisMapSourceFactory extends MapConstants {

    public  static TwoGisTileSource createSource() {
        // The minimum zoom (mapHeight) goes first and the maximum (mapWidth) second, matching the
        // base class order.
        return new TwoGisTileSource("2GisMap", TwoGisMapSourceFactory.mapHeight, TwoGisMapSourceFactory.mapWidth, TwoGisMapSourceFactory.tileSize, ".png",
                "https://tile1.maps.2gis.com/tiles?x=%1$s&y=%2$s&z=%3$s&v=%4$s",
                "https://tile2.maps.2gis.com/tiles?x=%1$s&y=%2$s&z=%3$s&v=%4$s",
                "https://tile3.maps.2gis.com/tiles?x=%1$s&y=%2$s&z=%3$s&v=%4$s",
                "https://tile4.maps.2gis.com/tiles?x=%1$s&y=%2$s&z=%3$s&v=%4$s"
        );
    }

    public static class TwoGisTileSource extends OnlineTileSourceBase {
        TwoGisTileSource(String name, int mapWidth, int mapHeight, int tileSize, String fileExtension, String... urls) {
            super(name, mapWidth, mapHeight, tileSize, fileExtension, urls);
        }

        private String getMapsVersion(){
            return TaxophoneApplication.instance().getString(R.string.double_gis_maps_version);
        }

        @Override
        public String getTileURLString(long pMapTileIndex) {
            // Arguments fill the templates' %1$s to %4$s slots as x, y, zoom, then version; the
            // version string is looked up again on every call.
            return String.format(
                    getBaseUrl(),
                    Integer.valueOf(MapTileIndex.getX(pMapTileIndex)),
                    Integer.valueOf(MapTileIndex.getY(pMapTileIndex)),
                    Integer.valueOf(MapTileIndex.getZoom(pMapTileIndex)),
                    getMapsVersion()
            );
        }
    }

}
