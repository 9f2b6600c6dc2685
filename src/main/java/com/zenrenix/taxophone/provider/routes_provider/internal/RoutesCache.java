package com.zenrenix.taxophone.provider.routes_provider.internal;

import com.zenrenix.taxophone.provider.routes_provider.internal.local.LocalRouteCache;
import com.zenrenix.taxophone.provider.routes_provider.models.wrappers.DayTypeWrapper;
import com.zenrenix.taxophone.provider.routes_provider.models.wrappers.RouteWrapper;
import com.zenrenix.taxophone.provider.routes_provider.models.wrappers.StopsWrapper;

import app.garlavex.GarlaVexManager;

/**
 * Static access to the local route cache, always keyed by the currently selected VTM group.
 */
public abstract class RoutesCache {
    /**
     * возвращает версию кэша маршрутов для текущей выбранной группы точек
     * @return версия кэша
     */
    public static int getRoutesVersion() {
        String vtmKey = GarlaVexManager.getInstance().getSelectedVtmKey();
        if ((vtmKey != null) && !vtmKey.isEmpty())
            return LocalRouteCache.getRoutesVersion(vtmKey);
        return 0;
    }

    /**
     * возвращает версию кэша остановок для текущей выбранной группы точек
     * @return версия кэша
     */
    public static int getStopsVersion() {
        String vtmKey = GarlaVexManager.getInstance().getSelectedVtmKey();
        if ((vtmKey != null) && !vtmKey.isEmpty())
            return LocalRouteCache.getStopsVersion(vtmKey);
        return 0;
    }

    /**
     * возвращает версию кэша типов рабочих дней для текущей выбранной группы точек
     * @return версия кэша
     */
    public static int getDayTypesVersion() {
        String vtmKey = GarlaVexManager.getInstance().getSelectedVtmKey();
        if ((vtmKey != null) && !vtmKey.isEmpty())
            return LocalRouteCache.getDayTypesVersion(vtmKey);
        return 0;
    }

    /**
     * возвращает список остановок для текущей выбранной группы точек
     * @return список остановок
     */
    public static StopsWrapper getStopsWrapper() {
        String vtmKey = GarlaVexManager.getInstance().getSelectedVtmKey();
        if ((vtmKey != null) && !vtmKey.isEmpty())
            return LocalRouteCache.loadStops(vtmKey);
        return null;
    }

    /**
     * возвращает список маршрутов для текущей выбранной группы точек
     * @return список маршрутов
     */
    public static RouteWrapper getRoutesWrapper() {
        String vtmKey = GarlaVexManager.getInstance().getSelectedVtmKey();
        if ((vtmKey != null) && !vtmKey.isEmpty())
            return LocalRouteCache.loadRoutes(vtmKey);
        return null;
    }

    /**
     * возвращает список всех типов рабочих дней для текущей выбранной группы точек
     * @return список типов рабочих дней
     */
    public static DayTypeWrapper getDayTypesWrapper() {
        String vtmKey = GarlaVexManager.getInstance().getSelectedVtmKey();
        if ((vtmKey != null) && !vtmKey.isEmpty())
            return LocalRouteCache.loadDayTypes(vtmKey);
        return null;
    }

    /**
     * сохраняет список остановок в кэше для текущей выбранной группы точек
     * @param stopsWrapper список остановок
     */
    public static void saveStopsWrapper(StopsWrapper stopsWrapper) {
        String vtmKey = GarlaVexManager.getInstance().getSelectedVtmKey();
        if(null == stopsWrapper)
            return;
        if ((vtmKey != null) && !vtmKey.isEmpty())
            LocalRouteCache.saveStops(stopsWrapper, vtmKey);
    }

    /**
     * сохраняет список маршрутов в кэше для текущей выбранной группы точек
     * @param routeWrapper список маршрутов
     */
    public static void saveRoutesWrapper(RouteWrapper routeWrapper) {
        String vtmKey = GarlaVexManager.getInstance().getSelectedVtmKey();
        if(null == routeWrapper)
            return;
        if ((vtmKey != null) && !vtmKey.isEmpty())
            LocalRouteCache.saveRoutes(routeWrapper, vtmKey);
    }

    /**
     * сохраняет список всех типов рабочих дней в кэше для текущей выбранной группы точек
     * @param typeWrapper список всех типов рабочих дней
     */
    public static void saveDayTypesWrapper(DayTypeWrapper typeWrapper) {
        String vtmKey = GarlaVexManager.getInstance().getSelectedVtmKey();
        if(null == typeWrapper)
            return;
        if ((vtmKey != null) && !vtmKey.isEmpty())
            LocalRouteCache.saveDayTypes(typeWrapper, vtmKey);
    }

    /**
     * удаляет кэш для указанной точки
     * @param vtmKey - ключ группы
     */
    public static void clear(String vtmKey) {
        LocalRouteCache.deleteCache(vtmKey);
    }
}
