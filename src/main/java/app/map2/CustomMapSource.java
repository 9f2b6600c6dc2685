package app.map2;

import org.osmdroid.util.q;

import sj.h_2;

public abstract class CustomMapSource extends MapConstants {
    /**
     * The server address comes from customization and is used as a format pattern.
     */
    public static CustomTileSource create() {
        String[] urls = new String[]{MapPreferences.getCustomMapSource()};
        return new CustomTileSource("CustomMap", CustomMapSource.mapWidth, CustomMapSource.mapHeight, CustomMapSource.tileSize, ".png", urls);
    }

    public static class CustomTileSource extends h_2 {
        CustomTileSource(String name, int mapWidth, int mapHeight, int tileSize, String fileExtension, String... urls) {
            super(name, mapWidth, mapHeight, tileSize, fileExtension, urls);
        }

        @Override
        public String n(long pMapTileIndex) {
            return String.format(
                    l(),
                    Integer.valueOf(q.e(pMapTileIndex)),
                    Integer.valueOf(q.c(pMapTileIndex)),
                    Integer.valueOf(q.d(pMapTileIndex))
            );
        }
    }
}
