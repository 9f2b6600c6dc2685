/*
 * A lazily created singleton: almost every getter reads MapPreferences anew on each call, so a
 * reloaded customization shows up without any reset. Several getters are aliases that return
 * exactly what another getter does. Only apiKeySet and autoSwitchEnabled live in this object, in
 * memory, so both go back to false when the process restarts. Coordinates arrive as strings and
 * are parsed on each request.
 */
package app.map;

import com.zenrenix.taxophone.view.view.models.MapGeoPosition;

import org.osmdroid.tileprovider.tilesource.OnlineTileSourceBase;

import app.config2.CustomizationManager;
import app.map2.CustomMapSource;
import app.map2.MapPreferences;
import app.map2.TwoGisMapSourceFactory;

/**
 * Map settings of the selected service, read from the customization (see {@link MapPreferences}).
 * Only the two process flags (API key set, auto switch) are kept here.
 */
public class MapSettings {

    /**
     * Map type; the customization's "map_type" is the index in this order.
     */
    public enum MapProvider {
        /**
         * The order is part of the stored format; for example, index 4 is DOUBLE_GIS, so
         * reordering or inserting entries changes what saved values mean.
         */
        NONE, GOOGLE, YANDEX, OSM, DOUBLE_GIS, CUSTOM, GOOGLE_SATELLITE, DOUBLE_GIS_VECTOR;

        static MapProvider fromIndex(int index) {
            MapProvider[] values = values();
            // Out-of-range indexes such as -1 or 8 fall back to NONE instead of throwing.
            return index >= 0 && index < values.length ? values[index] : NONE;
        }
    }

    private static MapSettings instance;

    private boolean apiKeySet;
    /**
     * Set when the custom tile source does not answer: the custom map is then not shown.
     */
    private boolean autoSwitchEnabled;

    private MapSettings() {
    }

    /**
     * Synchronized so two threads cannot each create an instance on first use.
     */
    public static synchronized MapSettings getInstance() {
        if (instance == null) {
            instance = new MapSettings();
        }
        return instance;
    }

    public MapProvider getMapProvider() {
        return MapProvider.fromIndex(MapPreferences.getMapType());
    }

    /**
     * The map center of the service; without coordinates in the customization it has none
     * ({@link MapGeoPosition#withCoordinates()} is false).
     */
    public MapGeoPosition getPosition() {
        // A new position is built on each call from the two stored strings.
        return new MapGeoPosition(parseCoordinate(MapPreferences.getLatitude()), parseCoordinate(MapPreferences.getLongitude()));
    }

    public MapGeoPosition getMapCenter() {
        // Same value as getPosition; getServiceCenter is the same too.
        return getPosition();
    }

    public MapGeoPosition getServiceCenter() {
        return getPosition();
    }

    public double getLatitude() {
        return getPosition().getLatitude();
    }

    public double getLongitude() {
        return getPosition().getLongitude();
    }

    /**
     * A null or unparsable value gives 0, and a comma decimal separator is accepted; for example,
     * " 43,25 " parses to 43.25.
     */
    private static double parseCoordinate(String value) {
        if (value == null) {
            return 0;
        }
        try {
            return Double.parseDouble(value.trim().replace(',', '.'));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Radius of the taxi service area around {@link #getPosition()}, in km.
     */
    public int getServiceRadius() {
        return MapPreferences.getTaxiServiceRadius();
    }

    public int getServiceAreaRadius() {
        // Same value as getServiceRadius, in km.
        return getServiceRadius();
    }

    public int getDefaultZoom() {
        return MapPreferences.getZoom();
    }

    public int getStartZoom() {
        // getStartZoom and getOptimalZoom both return the configured zoom.
        return getDefaultZoom();
    }

    public int getOptimalZoom() {
        return getDefaultZoom();
    }

    public int getMaxZoom() {
        return MapPreferences.getMaxZoom();
    }

    public int getMinZoom() {
        return MapPreferences.getMinZoom();
    }

    public boolean hasZoomLimits() {
        return MapPreferences.isZoomLimitsUsed();
    }

    public boolean isZoomClamped() {
        // Same flag as hasZoomLimits.
        return hasZoomLimits();
    }

    /**
     * With zoom limits the map cannot zoom past them, so the fitted area needs no padding.
     */
    public boolean isAreaExpansionDisabled() {
        return hasZoomLimits();
    }

    public boolean isOfflineMapEnabled() {
        return MapPreferences.isOfflineMapLibraryUsed();
    }

    /**
     * Ready once the customization is loaded; with requirePosition the map center must be known
     * too.
     */
    public boolean isReady(boolean requirePosition) {
        // No customization means not ready, whatever requirePosition says.
        if (CustomizationManager.getInstance().getCustomization() == null) {
            return false;
        }
        // For example, with requirePosition false the settings are ready as soon as the
        // customization is loaded.
        return !requirePosition || getPosition().withCoordinates();
    }

    public boolean areSettingsReady(boolean requirePosition) {
        return isReady(requirePosition);
    }

    /**
     * Template URL of the custom tile server.
     */
    public String getCustomMapSource() {
        return MapPreferences.getCustomMapSource();
    }

    public OnlineTileSourceBase getCustomTileSource() {
        // Delegates to CustomMapSource on every call; nothing is cached here.
        return CustomMapSource.create();
    }

    public OnlineTileSourceBase getOverlayTileSource() {
        return TwoGisMapSourceFactory.createSource();
    }

    public boolean isApiKeySet() {
        return apiKeySet;
    }

    public void setApiKeySet(boolean apiKeySet) {
        this.apiKeySet = apiKeySet;
    }

    public boolean isAutoSwitchEnabled() {
        return autoSwitchEnabled;
    }

    public void setAutoSwitchEnabled(boolean autoSwitchEnabled) {
        // Held only in memory; it is false again after the process restarts.
        this.autoSwitchEnabled = autoSwitchEnabled;
    }
}
