/*
 * Keeps one JSON file per city for each of three datasets (day types, stops and routes) in the
 * application's files directory. A name builder for each dataset puts the city code into a fixed
 * file name. Load, version and save methods pass that name to readJson or writeFile and hand the
 * content to the shared LocalParser. Read errors are printed and become a null result or version
 * 0, and write errors are printed and dropped, so no exception reaches callers. deleteCache
 * removes all three files for a city.
 */
package com.zenrenix.taxophone.provider.routes_provider.internal.local;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.zenrenix.taxophone.TaxophoneApplication;
import com.zenrenix.taxophone.provider.routes_provider.models.wrappers.DayTypeWrapper;
import com.zenrenix.taxophone.provider.routes_provider.models.wrappers.RouteWrapper;
import com.zenrenix.taxophone.provider.routes_provider.models.wrappers.StopsWrapper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

public abstract class LocalRouteCache {

    /**
     * Shared by every static method; it holds only a Gson instance, so one copy serves all calls.
     */
    private static final LocalParser parser = new LocalParser();

    /**
     * Handles each of the three files on its own: a missing file is skipped and the boolean from
     * delete is not checked.
     */
    public static void deleteCache(String cityCode) {
        final String dayTypesFileName = dayTypesFileName(cityCode);
        File file = new File(TaxophoneApplication.instance().getFilesDir(), dayTypesFileName);
        if (file.exists()) {
            file.delete();
        }

        final String stopsFileName = stopsFileName(cityCode);
        file = new File(TaxophoneApplication.instance().getFilesDir(), stopsFileName);
        if (file.exists()) {
            file.delete();
        }

        final String routesFileName = routesFileName(cityCode);
        file = new File(TaxophoneApplication.instance().getFilesDir(), routesFileName);
        if (file.exists()) {
            file.delete();
        }
    }

    /**
     * A missing file and an unreadable file both give 0, the same value as a stored version of 0.
     */
    public static int getDayTypesVersion(String cityCode) {
        final String dayTypesFileName = dayTypesFileName(cityCode);
        final JsonObject json = readJson(dayTypesFileName);
        return parser.parseVersion(json);
    }

    private static String dayTypesFileName(String cityCode) {
        // For example, city code abc gives get_work_calendar_day_types-abc.json; a null code puts
        // the text null into the name.
        return "get_work_calendar_day_types-" + cityCode + ".json";
    }

    /**
     * Used for all three datasets' file names, whatever its parameter is called.
     */
    private static JsonObject readJson(String dayTypesFileName) {
        try {
            final File file = new File(TaxophoneApplication.instance().getFilesDir(), dayTypesFileName);
            if (file.exists()) {
                final FileInputStream stream = new FileInputStream(file);
                // The buffer is sized by available(), and a single read call fills it before the
                // bytes are decoded as UTF-8.
                final byte[] buffer = new byte[stream.available()];
                //noinspection ResultOfMethodCallIgnored
                stream.read(buffer);
                stream.close();

                final String result = new String(buffer, StandardCharsets.UTF_8);
                final JsonElement element = JsonParser.parseString(result);
                // getAsJsonObject throws IllegalStateException when the top-level value is an
                // array, primitive or null; the catch below turns that into a null result.
                return element.getAsJsonObject();
            }
        } catch (IOException | IllegalStateException | JsonParseException e) {
            e.printStackTrace();
        }

        return null;
    }

    private static String routesFileName(String cityCode) {
        return "get_routes-" + cityCode + ".json";
    }

    /**
     * Same lookup as getDayTypesVersion, on the routes file.
     */
    public static int getRoutesVersion(String cityCode) {
        final String routesFileName = routesFileName(cityCode);
        final JsonObject json = readJson(routesFileName);
        return parser.parseVersion(json);
    }

    private static String stopsFileName(String cityCode) {
        return "get_route_stops-" + cityCode + ".json";
    }

    public static int getStopsVersion(String cityCode) {
        final String stopsFileName = stopsFileName(cityCode);
        final JsonObject json = readJson(stopsFileName);
        return parser.parseVersion(json);
    }

    /**
     * Gives null when the file is missing, malformed or not a JSON object.
     */
    public static DayTypeWrapper loadDayTypes(String cityCode) {
        final String dayTypesFileName = dayTypesFileName(cityCode);
        final JsonObject json = readJson(dayTypesFileName);
        return parser.parseDayTypes(json);
    }

    public static RouteWrapper loadRoutes(String cityCode) {
        final String routesFileName = routesFileName(cityCode);
        final JsonObject json = readJson(routesFileName);
        return parser.parseRoutes(json);
    }

    public static StopsWrapper loadStops(String cityCode) {
        final String stopsFileName = stopsFileName(cityCode);
        final JsonObject json = readJson(stopsFileName);
        return parser.parseStops(json);
    }

    /**
     * Overwrites the city's day-types file. A null wrapper writes the text null, which readJson
     * later rejects, so loadDayTypes then returns null.
     */
    public static void saveDayTypes(DayTypeWrapper wrapper, String cityCode) {
        final String json = parser.serializeDayTypes(wrapper);
        final String fileName = dayTypesFileName(cityCode);
        writeFile(fileName, json);
    }

    /**
     * Opening the FileOutputStream replaces any earlier content. getBytes() encodes with the
     * platform default charset, while readJson decodes as UTF-8. Any exception is printed and
     * swallowed, so the caller cannot tell a failed save from a successful one.
     */
    private static void writeFile(String fileName, String json) {
        try {
            final File file = new File(TaxophoneApplication.instance().getFilesDir(), fileName);
            final FileOutputStream stream = new FileOutputStream(file);

            if (!file.exists()) {
                //noinspection ResultOfMethodCallIgnored
                file.createNewFile();
            }
            stream.write(json.getBytes());
            stream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void saveRoutes(RouteWrapper wrapper, String cityCode) {
        final String json = parser.serializeRoutes(wrapper);
        final String fileName = routesFileName(cityCode);
        writeFile(fileName, json);
    }

    public static void saveStops(StopsWrapper wrapper, String cityCode) {
        final String json = parser.serializeStops(wrapper);
        final String fileName = stopsFileName(cityCode);
        writeFile(fileName, json);
    }

}
