/*
 * Loads route data (version, day types, stops, trips) through RoutesManager, keeps the latest copy
 * in memory and writes each part to RoutesCache stamped with the current version. It also holds
 * the user's selection: route, stop, nearby stops and start and end stops. Each load method is a
 * deferred Single whose map step stores the result, so nothing happens until it is subscribed.
 * loadVersion has to complete before the other loads, because they stamp their wrappers with the
 * version field it sets; restore refills the lists from RoutesCache without calling RoutesManager.
 */
package app.routes;

import com.zenrenix.taxophone.provider.routes_provider.internal.RoutesManager;
import com.zenrenix.taxophone.provider.routes_provider.internal.RoutesCache;
import com.zenrenix.taxophone.provider.routes_provider.models.DayType;
import com.zenrenix.taxophone.provider.routes_provider.models.Route;
import com.zenrenix.taxophone.provider.routes_provider.models.Stop;
import com.zenrenix.taxophone.provider.routes_provider.models.wrappers.DayTypeWrapper;
import com.zenrenix.taxophone.provider.routes_provider.models.wrappers.RouteWrapper;
import com.zenrenix.taxophone.provider.routes_provider.models.wrappers.StopsWrapper;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import io.reactivex.Single;
import app.util3.ArrayUtils;

// provides way to get routes data;
// keeps data in memory storage;
public class RouteRepository {

    private static RouteRepository sInstance;

    private final RoutesManager routesManager = new RoutesManager();

    private List<DayType> dayTypes;
    /**
     * Set only by loadVersion and reset; it stays 0 until a version is loaded, and restore leaves
     * it unchanged.
     */
    private int version;

    private List<Route> trips;

    private List<Stop> stops;
    private List<Stop> nearbyStops;
    private Stop startStop;
    private Stop endStop;

    private Route selectedRoute;
    private Stop selectedStop;

    private boolean available;

    private RouteRepository() {
    }

    public static RouteRepository getInstance() {
        if (sInstance == null) {
            synchronized (RouteRepository.class) {
                if (sInstance == null) {
                    sInstance = new RouteRepository();
                }
            }
        }

        return sInstance;
    }

    /**
     * Orders routes by ascending index; Integer.compare avoids the overflow a plain subtraction
     * could hit with large indices of opposite sign.
     */
    private static int compareByIndex(Route route1, Route route2) {
        return Integer.compare(route1.getIndex(), route2.getIndex());
    }

    private Comparator<Route> tripComparator() {
        return RouteRepository::compareByIndex;
    }

    /**
     * Records the fetched version before passing it on, so store calls that run afterwards stamp
     * their wrappers with it.
     */
    private Integer storeVersion(Integer inputVersion) {
        version = inputVersion;

        return inputVersion;
    }

    private List<DayType> storeDayTypes(List<DayType> inputDayTypes) {
        DayTypeWrapper wrapper = new DayTypeWrapper(inputDayTypes);

        wrapper.setVersion(version);

        dayTypes = inputDayTypes;

        RoutesCache.saveDayTypesWrapper(wrapper);

        return inputDayTypes;
    }

    private List<Stop> storeStops(List<Stop> inputStops) {
        StopsWrapper wrapper = new StopsWrapper(inputStops);

        wrapper.setVersion(version);

        stops = inputStops;

        RoutesCache.saveStopsWrapper(wrapper);

        return inputStops;
    }

    /**
     * trips is the list returned by getTrips, sorted in place by index before the wrapper is saved
     * and returned.
     */
    private List<Route> storeTrips(RouteWrapper wrapper) {
        wrapper.setVersion(version);

        trips = wrapper.getTrips();

        Collections.sort(trips, tripComparator());

        RoutesCache.saveRoutesWrapper(wrapper);

        return trips;
    }

    public Single<List<Stop>> loadStops() {
        return Single.fromCallable(routesManager::getStops)
                .map(this::storeStops);
    }

    public Single<List<Route>> loadRoutes() {
        return Single.fromCallable(routesManager::getRoutes)
                .map(this::storeTrips);
    }

    public Single<Integer> loadVersion() {
        return Single.fromCallable(routesManager::getRoutesVersion)
                .map(this::storeVersion);
    }

    public Single<List<DayType>> loadDayTypes() {
        return Single.fromCallable(routesManager::getDayTypes)
                .map(this::storeDayTypes);
    }

    /**
     * Each part is restored on its own: a missing cached wrapper leaves that field as it was, so
     * after reset that part stays null. Trips are sorted by index again, matching the order
     * storeTrips produces.
     */
    public void restore() {
        DayTypeWrapper typeWrapper = RoutesCache.getDayTypesWrapper();

        if (typeWrapper != null) {
            dayTypes = typeWrapper.getDayTypes();
        }

        StopsWrapper stopsWrapper = RoutesCache.getStopsWrapper();

        if (stopsWrapper != null) {
            stops = stopsWrapper.getStops();
        }

        RouteWrapper routes = RoutesCache.getRoutesWrapper();

        if (routes != null) {
            trips = routes.getTrips();

            Collections.sort(trips, tripComparator());
        }
    }

    /**
     * Picks the lowest-index trip, since trips are kept sorted by index; does nothing for a null
     * or empty list or a null first entry.
     */
    public void selectFirstRoute() {
        if (trips != null && !trips.isEmpty()) {
            Route route = trips.get(0);

            if (route != null) {
                setSelectedRoute(route);
            }
        }
    }

    public void setEndStop(Stop stop) {
        endStop = stop;
    }

    public void setAvailable(boolean available) {
        this.available = available;
    }

    public void setNearbyStops(List<Stop> stops) {
        nearbyStops = stops;
    }

    public void setSelectedRoute(Route route) {
        selectedRoute = route;
    }

    public void setSelectedStop(Stop stop) {
        selectedStop = stop;
    }

    public void setStartStop(Stop stop) {
        startStop = stop;
    }

    /**
     * Clears only nearby, start and end stops; loaded lists, selectedRoute and selectedStop stay
     * as they are.
     */
    public void clearStops() {
        nearbyStops = null;

        startStop = null;
        endStop = null;
    }

    /**
     * Clears every in-memory field but leaves RoutesCache untouched, so restore can bring the
     * lists back afterwards.
     */
    public void reset() {
        available = false;

        version = 0;

        dayTypes = null;

        stops = null;
        trips = null;

        selectedRoute = null;
        selectedStop = null;

        nearbyStops = null;

        startStop = null;
        endStop = null;
    }

    public void clearCachedItem(String key) {
        RoutesCache.clear(key);
    }

    /**
     * Linear search; with duplicate ids the first match in list order wins, and null comes back
     * when nothing is loaded or no id matches.
     */
    public DayType getDayType(int id) {
        if (dayTypes == null || dayTypes.isEmpty()) {
            return null;
        }

        for (DayType dayType : dayTypes) {
            if (dayType.getTypeId() == id) {
                return dayType;
            }
        }

        return null;
    }

    public Stop getEndStop() {
        return endStop;
    }

    /**
     * Lowest of the three cached part versions, e.g. day types 7, stops 7 and routes 6 give 6, so
     * one older part lowers the result.
     */
    public int getMinimumVersion() {
        int dayTypesVersion = RoutesCache.getDayTypesVersion();
        int stopsVersion = RoutesCache.getStopsVersion();
        int routesVersion = RoutesCache.getRoutesVersion();

        return Math.min(Math.min(dayTypesVersion, stopsVersion), routesVersion);
    }

    /**
     * Skips null entries; the first route with a matching id wins, and null comes back when none
     * matches or nothing is loaded.
     */
    public Route getRouteById(long id) {
        if (trips == null || trips.isEmpty()) {
            return null;
        }

        for (Route route : trips) {
            if (route != null) {
                if (route.getId() == id) {
                    return route;
                }
            }
        }

        return null;
    }

    public List<Stop> getStops() {
        return stops;
    }

    public List<Stop> getNearbyStops() {
        return nearbyStops;
    }

    public List<Route> getTrips() {
        return trips;
    }

    public Route getSelectedRoute() {
        return selectedRoute;
    }

    public Stop getSelectedStop() {
        return selectedStop;
    }

    public Stop getStartStop() {
        return startStop;
    }

    public Stop getStopById(long id) {
        if (stops == null || stops.isEmpty()) {
            return null;
        }

        for (Stop stop : stops) {
            if (stop.getId() == id) {
                return stop;
            }
        }

        return null;
    }

    /**
     * True only when there is at least one nearby stop and both start and end stops are set and
     * report coordinates; any missing piece gives false.
     */
    public boolean hasCoordinates() {
        return !ArrayUtils.isListEmpty(nearbyStops) &&
                startStop != null &&
                startStop.withCoordinates() &&
                endStop != null &&
                endStop.withCoordinates();
    }

    public boolean isAvailable() {
        return available;
    }
}
