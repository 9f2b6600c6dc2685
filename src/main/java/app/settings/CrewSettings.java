package app.settings;

import app.config2.CustomizationManager;

/**
 * Работа с информацией по экипажам.
 *
 * <p>Позволяет получить информацию о допустимости и правилах отображения
 * экипажей.
 */
@SuppressWarnings("unused")
public abstract class CrewSettings {

////////////////////////////////////////////////////////////////////////////////
// Параметры
//

    /**
     * Возвращает способ фильтрации экипажей по классу.
     *
     * @return Способ фильтрации экипажей по классу.
     */
    public static int getCrewClassFilter() {
        // The value is returned unchanged, with no clamping, unlike the numeric settings below.
        return CustomizationManager.getInstance().getInt("crew_class_filter");
    }

    /**
     * Возвращает способ фильтрации экипажей по состоянию.
     *
     * @return Способ фильтрации экипажей по состоянию.
     */
    public static int getCrewStateFilter() {
        return CustomizationManager.getInstance().getInt("crew_state_filter");
    }

    /**
     * Возвращает время обновления координат на карте главного экрана
     * в мс. Для получения времени обновления выполняет преобразование
     * из с.
     *
     * @return Время обновления координат на карте.
     */
    public static long getCoordinatesUpdateInterval() {
        // The setting is stored in seconds; multiplying by 1_000L in long arithmetic avoids int
        // overflow, and negatives become 0. For example, 5 gives 5000 ms and -3 gives 0.
        return Math.max(
                CustomizationManager.getInstance().getInt("update_interval_coordinates_on_main_screen") * 1_000L,
                0L);
    }

    /**
     * @return Размер зоны показа экипажей на карте.
     */
    public static double getCrewDisplayRadius() {
        // A negative configured radius is treated as 0, so callers never receive a negative size.
        return Math.max(CustomizationManager.getInstance().getDouble("crew_display_radius"), 0.0);
    }

    /**
     * @return Ограничение для количества автомобилей, отображаемых на карте.
     */
    public static int getMaxDriverMap() {
        // A negative limit is raised to 0, which means zero cars rather than no limit.
        return Math.max(CustomizationManager.getInstance().getInt("max_driver_map"), 0);
    }

////////////////////////////////////////////////////////////////////////////////
// Разрешения
//

    /**
     * @return True, если отображение автомобилей на экране выбора
     * разрешено. False в ином случае.
     */
    public static boolean isCarsShownOnSelection() {
        return CustomizationManager.getInstance()
                .getBoolean("show_cars_on_selection_screen");
    }

    /**
     * @return True, если выбор экипажа разрешен.
     */
    public static boolean isChooseCrewAllowed() {
        return CustomizationManager.getInstance().getBoolean("allow_choose_crew");
    }

    /**
     * @return True, если добавление экипажей в избранное разрешено.
     */
    public static boolean isAddDriversToFavoritesAllowed() {
        return CustomizationManager.getInstance()
                .getBoolean("allow_add_drivers_to_favorites");
    }

    /**
     * @return True, если добавление экипажей в черный список разрешено.
     */
    public static boolean isAddDriversToBlacklistAllowed() {
        return CustomizationManager.getInstance()
                .getBoolean("allow_add_drivers_to_blacklist");
    }

    /**
     * @return True, если отображение всех экипажей на главном экране разрешено.
     */
    public static boolean isAllCrewsShownOnMain() {
        return CustomizationManager.getInstance()
                .getBoolean("show_all_crews_on_main_screen");
    }

    /**
     * @return True, если экипажи скрываются на экране автопоиска.
     */
    public static boolean isCrewsHiddenOnAutosearch() {
        return CustomizationManager.getInstance().getBoolean("hide_crews_on_autosearch_screen");
    }

    /**
     * @return True, если список автомобилей должен быть свернут.
     */
    public static boolean isVehicleListCollapsed() {
        return CustomizationManager.getInstance()
                .getBoolean("collapse_vehicle_list");
    }

    /**
     * @return True, если показ фото автомобиля разрешен.
     */
    public static boolean isCarPhotoAllowed() {
        return CustomizationManager.getInstance()
                .getBoolean("car_photo_allowed");
    }

    /**
     * @return True, если показ фото водителя разрешен.
     */
    public static boolean isDriverPhotoAllowed() {
        return CustomizationManager.getInstance()
                .getBoolean("driver_photo_allowed");
    }

    /**
     * @return True, если показывается рейтинг водителей.
     */
    public static boolean isDriversRatingShown() {
        return CustomizationManager.getInstance()
                .getBoolean("show_drivers_rating");
    }
}
