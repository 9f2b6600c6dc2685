package app.map2;

import app.config2.CustomizationManager;

public abstract class MapPreferences {
    /**
     * Пользовательский сервер карт.
     *
     * @return URL сервера с параметрами.
     */
    public static String getCustomMapSource() {
        return CustomizationManager.getInstance().getString("custom_map_source");
    }

    /**
     * Значение зума по умолчанию.
     *
     * @return Значение зума по умолчанию.
     */
    public static int getZoom() {
        // Default zoom level from customization.
        return CustomizationManager.getInstance().getInt("map_zoom");
    }

    /**
     * Широта по умолчанию.
     *
     * @return Широта по умолчанию.
     */
    public static String getLatitude() {
        // Latitude is kept as a string and must be parsed by the caller.
        return CustomizationManager.getInstance().getString("map_latitude");
    }

    /**
     * Долгота по умолчанию.
     *
     * @return Долгота по умолчанию.
     */
    public static String getLongitude() {
        // Longitude is kept as a string and must be parsed by the caller.
        return CustomizationManager.getInstance().getString("map_longitude");
    }

    /**
     * Возвращает целочисленный индекс типа карты.
     *
     * @return Int.
     */
    public static int getMapType() {
        // Integer index of the map type from customization.
        return CustomizationManager.getInstance().getInt("map_type");
    }

    /**
     * Максимальное значение зума.
     *
     * @return Максимальное значение зума.
     */
    public static int getMaxZoom() {
        // Maximum zoom from customization; used only when zoom limits are on.
        return CustomizationManager.getInstance().getInt("map_max_zoom");
    }

    /**
     * Миниамльное значение зума.
     *
     * @return Минимальное значение зума.
     */
    public static int getMinZoom() {
        // Minimum zoom from customization; used only when zoom limits are on.
        return CustomizationManager.getInstance().getInt("map_min_zoom");
    }

    /**
     * Радиус зоны работы такси.
     *
     * @return Радиус зоны работы такси.
     */
    public static int getTaxiServiceRadius() {
        // Radius of the taxi service area from customization.
        return CustomizationManager.getInstance().getInt("radius_of_taxi_service");
    }

    /**
     * Используется офлайн бибилиотека.
     *
     * @return True - да, False - нет.
     */
    public static boolean isOfflineMapLibraryUsed() {
        // Whether the offline map library is used.
        return CustomizationManager.getInstance().getBoolean("use_offline_map_library");
    }

    /**
     * Используются ограничения по зуму (максимальный и минимальный зум).
     *
     * @return True - да, False - нет.
     */
    public static boolean isZoomLimitsUsed() {
        // Whether the minimum and maximum zoom limits are applied.
        return CustomizationManager.getInstance().getBoolean("use_map_zoom_limits");
    }
}
