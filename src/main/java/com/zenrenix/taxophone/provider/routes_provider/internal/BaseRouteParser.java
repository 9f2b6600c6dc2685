/*
 * Turns Gson JSON trees for transit routes into model arrays. parseRoute reads one route object
 * and passes its "coords", "stops" and "trips" parts to parsePositions, parseStops and parseTrips,
 * and parseTrips uses parseDaysOfWeek, parseDayTypes and parseRoutePoints for each trip. Stops and
 * day types are not built from the JSON but looked up by id in the RouteRepository singleton, so
 * results depend on what that repository holds when parsing runs. Each array helper returns null
 * rather than an empty array when nothing was collected, and parseRoute is the only method that
 * catches exceptions.
 */
package com.zenrenix.taxophone.provider.routes_provider.internal;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.zenrenix.taxophone.provider.routes_provider.models.DayType;
import com.zenrenix.taxophone.provider.routes_provider.models.Route;
import com.zenrenix.taxophone.provider.routes_provider.models.RoutePoint;
import com.zenrenix.taxophone.provider.routes_provider.models.Stop;
import com.zenrenix.taxophone.provider.routes_provider.models.Trip;
import com.zenrenix.taxophone.view.view.models.MapGeoPosition;

import java.util.ArrayList;
import java.util.List;

import app.log.AppLogger;

import app.routes.RouteRepository;

/**
 * Declares no abstract methods and holds no fields; subclasses call the protected helpers
 * directly, and one instance can be reused for many parses.
 */
public abstract class BaseRouteParser {
    /**
     * Maps each integer id to a DayType through RouteRepository, keeping array order and
     * duplicates; an element that cannot be read as an int makes getAsInt throw, and an empty
     * array yields null.
     */
    protected DayType[] parseDayTypes(JsonArray cacheArray) {
        if((null == cacheArray) || cacheArray.isJsonNull() || !cacheArray.isJsonArray())
            return null;
        List<DayType> dayTypeArray = new ArrayList<>();
        int dayTypesCount = cacheArray.size();
        for(int i = 0; i < dayTypesCount; i++)
            dayTypeArray.add(RouteRepository.getInstance().getDayType(cacheArray.get(i).getAsInt()));
        return dayTypeArray.isEmpty() ? null :  dayTypeArray.toArray(new DayType[dayTypeArray.size()]);
    }

    /**
     * Copies the integer values as given, with no range check, so [1,3,5] gives {1,3,5}; null,
     * non-array or empty input gives null.
     */
    protected int[] parseDaysOfWeek(JsonArray cacheArray) {
        if((null == cacheArray) || cacheArray.isJsonNull() || !cacheArray.isJsonArray())
            return null;
        List<Integer> daysOfWeekArray = new ArrayList<>();
        int daysCount = cacheArray.size();
        for(int i = 0; i < daysCount; i++)
            daysOfWeekArray.add(cacheArray.get(i).getAsInt());
        if(daysOfWeekArray.isEmpty())
            return null;
        int[] resultArray = new int[daysOfWeekArray.size()];
        int resultCount = daysOfWeekArray.size();
        for(int i = 0; i < resultCount; i++)
            resultArray[i] = daysOfWeekArray.get(i);
        return resultArray;
    }

    /**
     * Builds map points from objects holding "lat" and "lon"; non-object elements are skipped, a
     * missing key makes get return null and the next call throw, and positionsArray itself must
     * not be null.
     */
    protected MapGeoPosition[] parsePositions(JsonArray positionsArray) {
        List<MapGeoPosition> mapArray = new ArrayList<>();
        int positionCount = positionsArray.size();
        for(int i = 0; i < positionCount; i++) {
            JsonElement element = positionsArray.get(i);
            if((null == element) || !element.isJsonObject())
                continue;
            JsonObject jsonObject = (JsonObject)element;
            double lat = jsonObject.get("lat").getAsDouble();
            double lon = jsonObject.get("lon").getAsDouble();
            // Only points with both coordinates strictly positive are kept, so
            // {"lat":55.7,"lon":37.6} is added while a point with lat 0 or a negative lon is
            // dropped silently.
            if ((lat > 0) && (lon > 0))
                mapArray.add(new MapGeoPosition(lat, lon));
        }
        MapGeoPosition mapPositions[] = null;
        if (!mapArray.isEmpty()) {
            mapPositions = new MapGeoPosition[mapArray.size()];
            mapArray.toArray(mapPositions);
        }
        return mapPositions;
    }

    /**
     * "route_id", "name", "color", "coords" and "stops" (with both "direct_way" and "back_way")
     * are required: a missing one makes get return null and the next call throw, which the catch
     * below turns into a null route. "view_index" defaults to 0 and "trips" is optional.
     */
    protected Route parseRoute(JsonObject routeObject) {
        try {
            long routeId = routeObject.get("route_id").getAsLong();
            String routeName = routeObject.get("name").getAsString();
            String routeColor = routeObject.get("color").getAsString();
            int routeViewIndex = 0;
            if(routeObject.get("view_index") != null)
                routeViewIndex = routeObject.get("view_index").getAsInt();
            //coords
            MapGeoPosition mapPositions[] = null;
            JsonArray coordsArray = routeObject.get("coords").getAsJsonArray();
            // An empty coords array leaves mapPositions null without calling parsePositions.
            if(coordsArray.isJsonArray() && (coordsArray.size() > 0))
                mapPositions = parsePositions(coordsArray);
            //stops

            Stop[] directRouteStops = null;
            Stop[] backRouteStops = null;

            //direct_way and back_way
            JsonObject stopsObject = routeObject.get("stops").getAsJsonObject();
            if((stopsObject != null) && !stopsObject.isJsonNull() && stopsObject.isJsonObject()) {
                JsonArray directRoute = stopsObject.get("direct_way").getAsJsonArray();
                JsonArray backRoute = stopsObject.get("back_way").getAsJsonArray();
                if(directRoute.isJsonArray() && (directRoute.size() > 0))
                    directRouteStops = parseStops(directRoute);
                if(backRoute.isJsonArray() && (backRoute.size() > 0))
                    backRouteStops = parseStops(backRoute);
            }
            //trips
            Trip routeTrips[] = null;
            // A missing, JSON null or non-array "trips" value leaves routeTrips null instead of
            // failing the route.
            JsonElement tripsElement = routeObject.get("trips");
            if(((null != tripsElement) && !tripsElement.isJsonNull() && tripsElement.isJsonArray()))
                routeTrips = parseTrips((JsonArray)tripsElement);
            return new Route(routeId,
                    routeName,
                    routeColor,
                    routeViewIndex,
                    mapPositions,
                    directRouteStops,
                    backRouteStops,
                    routeTrips);
        }catch (Exception e) {
            // Any exception from a missing field, a wrong JSON type or a nested helper is logged
            // and the whole route becomes null; RouteDeserializer then skips it.
            AppLogger.getInstance().logException(e);
            return null;
        }
    }

    /**
     * Resolves each object's "stop_id" to a Stop through RouteRepository in array order;
     * non-object elements are skipped, duplicate ids add the same lookup twice, and whatever the
     * repository returns is added unchecked.
     */
    protected Stop[] parseStops(JsonArray directArray)  {
        List<Stop> stopsArray = new ArrayList<>();
        int stopCount = directArray.size();
        for(int i = 0; i < stopCount; i++) {
            JsonElement element = directArray.get(i);
            if ((null == element) || !element.isJsonObject())
                continue;
            JsonObject stopObject = (JsonObject) element;
            long stopId = stopObject.get("stop_id").getAsLong();
            Stop stop = RouteRepository.getInstance().getStopById(stopId);
            stopsArray.add(stop);
        }
        Stop routeStops[] = null;
        if(!stopsArray.isEmpty()) {
            routeStops = new Stop[stopsArray.size()];
            stopsArray.toArray(routeStops);
        }
        return routeStops;
    }

    /**
     * Like parseStops but pairs each resolved Stop with its "time" string, so
     * {"stop_id":12,"time":"08:15"} gives a RoutePoint for stop 12 at "08:15"; both keys are
     * required.
     */
    protected RoutePoint[] parseRoutePoints(JsonArray pointArray) {
        List<RoutePoint> pointsArray = new ArrayList<>();
        int pointCount = pointArray.size();
        for(int i = 0; i < pointCount; i++) {
            JsonElement element = pointArray.get(i);
            if ((null == element) || !element.isJsonObject())
                continue;
            JsonObject pointObject = (JsonObject) element;
            long stopId = pointObject.get("stop_id").getAsLong();
            String pointTime = pointObject.get("time").getAsString();
            Stop stop = RouteRepository.getInstance().getStopById(stopId);
            pointsArray.add(new RoutePoint(stop, pointTime));
        }
        RoutePoint routePoints[] = null;
        if(!pointsArray.isEmpty()) {
            routePoints = new RoutePoint[pointsArray.size()];
            pointsArray.toArray(routePoints);
        }
        return routePoints;
    }

    /**
     * Builds one Trip per object element; each of "days_of_week", "work_day_types", "direct_way"
     * and "back_way" becomes null when missing, JSON null, not an array, or empty, because the
     * nested helpers return null for empty input.
     */
    protected Trip[] parseTrips(JsonArray tripsArray)  {
        List<Trip> tripsList = new ArrayList<>();
        int tripsCount = tripsArray.size();
        for(int i = 0; i < tripsCount; i++) {
            JsonElement element = tripsArray.get(i);
            if ((null == element) || !element.isJsonObject())
                continue;
            JsonObject jsonObject = (JsonObject) element;
            JsonElement daysOfWeekElement = jsonObject.get("days_of_week");
            int[] daysOfWeek = null;
            if((daysOfWeekElement != null) && !daysOfWeekElement.isJsonNull() && daysOfWeekElement.isJsonArray())
                daysOfWeek = parseDaysOfWeek((JsonArray) daysOfWeekElement);
            JsonElement dayTypesElement = jsonObject.get("work_day_types");
            DayType[] workDayTypes = null;
            if((dayTypesElement != null) && !dayTypesElement.isJsonNull() && dayTypesElement.isJsonArray())
                workDayTypes = parseDayTypes((JsonArray) dayTypesElement);
            JsonElement directWayElement = jsonObject.get("direct_way");
            RoutePoint directPoints[] = null;
            if((directWayElement != null) && !directWayElement.isJsonNull() && directWayElement.isJsonArray())
                directPoints = parseRoutePoints((JsonArray) directWayElement);
            JsonElement backWayElement = jsonObject.get("back_way");
            RoutePoint backRoutePoints[] = null;
            if((backWayElement != null) && !backWayElement.isJsonNull() && backWayElement.isJsonArray())
                backRoutePoints = parseRoutePoints((JsonArray) backWayElement);
            // The Trip is added even when all four parts are null, so an empty object {} still
            // counts as a trip.
            Trip trip = new Trip(daysOfWeek, workDayTypes, directPoints, backRoutePoints);
            tripsList.add(trip);
        }
        Trip trips[] = null;
        if(!tripsList.isEmpty()) {
            trips = new Trip[tripsList.size()];
            tripsList.toArray(trips);
        }
        return trips;
    }
}
