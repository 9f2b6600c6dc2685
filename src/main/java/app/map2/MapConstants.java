package app.map2;

import app.map.MapSettings;

import com.zenrenix.taxophone.TaxophoneApplication;

public abstract class MapConstants {
    /**
     * Размер плитки.
     */
    protected final static int tileSize;
    /**
     * Максимальное значение масштабирования.
     */
    protected final static int mapWidth;
    /**
     * Минимальное значение масштабирования.
     */
    protected final static int mapHeight;

    static {
        // Tile size scales with screen density: at 480 dpi it is 1536, at 240 dpi it is 768.
        tileSize = TaxophoneApplication.instance().getResources().getDisplayMetrics().densityDpi * 1536 / 480;
        // The width and height slots hold the maximum and minimum zoom; tile sources take them in
        // the reverse order, minimum first.
        mapWidth = MapSettings.getInstance().getMaxZoom();
        mapHeight = MapSettings.getInstance().getMinZoom();
    }
}
