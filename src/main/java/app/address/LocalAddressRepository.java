/*
 * Searches the shared address database for houses, points of interest and streets that match
 * either a parsed address or explicit city, street and house values. searchLocal builds three
 * joined queries whose WHERE clauses come from WhereClauseBuilder, with every value written into
 * the SQL text. searchHouses instead binds its values as LIKE arguments. The parse methods turn
 * rows into SuggestedAddressLocalDB entries, cursors are closed after parsing, and match counts
 * are logged under the LOCAL_DB tag, attributed to LocalAddressFinder.
 */
package app.address;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import app.address3.GeocodingManager;
import app.log.AppLogger;
import app.search2.AddressSearchManager;

import com.zenrenix.taxophone.TaxophoneApplication;
import com.zenrenix.taxophone.provider.geocoding_provider.models.GeoPosition;
import com.zenrenix.taxophone.provider.geocoding_provider.models.HeuristicAddress;
import com.zenrenix.taxophone.provider.geocoding_provider.models.SuggestedAddress;
import com.zenrenix.taxophone.provider.geocoding_provider.models.SuggestedAddressLocalDB;

import java.util.ArrayList;
import java.util.Locale;

public abstract class LocalAddressRepository {


    /**
     * Walks the cursor to its end and makes one HOUSE entry per row with an empty point name; an
     * empty cursor gives an empty list.
     */
    private static ArrayList parseHouseRows(Cursor cursor) {
        ArrayList houses = new ArrayList();
        int houseColIndex;
        int streetColIndex;
        int cityColIndex;
        int latColIndex;
        int lonColIndex;
        String house;
        String street;
        String city;
        String latString;
        String lonString;
        double lat;
        double lon;
        GeoPosition geoPosition;
        SuggestedAddressLocalDB address;
        // Column indices are looked up by SELECT alias on every row, so an alias change in any
        // house query must be matched here.
        while (cursor.moveToNext()) {
            houseColIndex = cursor.getColumnIndex("house_name");
            streetColIndex = cursor.getColumnIndex("street_name");
            cityColIndex = cursor.getColumnIndex("city_name");
            latColIndex = cursor.getColumnIndex("latitude");
            lonColIndex = cursor.getColumnIndex("longitude");

            house = cursor.getString(houseColIndex);
            street = cursor.getString(streetColIndex);
            city = cursor.getString(cityColIndex);
            latString = cursor.getString(latColIndex);
            lonString = cursor.getString(lonColIndex);
            // Coordinates are parsed from text, so a null or non-numeric value throws and aborts
            // the whole search.
            lat = Double.parseDouble(latString);
            lon = Double.parseDouble(lonString);

            geoPosition = new GeoPosition(lat, lon);
            address = new SuggestedAddressLocalDB(street, house, city, "", geoPosition, SuggestedAddress.AddressType.HOUSE, GeocodingManager.GeocodingSource.LOCAL);
            houses.add(address);
        }

        return houses;
    }

    /**
     * Makes one POINT entry per row with empty street and house; unlike parseHouseRows,
     * coordinates are read with getDouble instead of being parsed from strings.
     */
    private static ArrayList parsePoiRows(Cursor cursor) {
        ArrayList houses = new ArrayList();
        int poiColIndex;
        int cityColIndex;
        int latColIndex;
        int lonColIndex;
        String poi;
        String city;
        double lat;
        double lon;
        GeoPosition geoPosition;
        SuggestedAddressLocalDB address;
        while (cursor.moveToNext()) {
            poiColIndex = cursor.getColumnIndex("poi_name");
            cityColIndex = cursor.getColumnIndex("city_name");
            latColIndex = cursor.getColumnIndex("latitude");
            lonColIndex = cursor.getColumnIndex("longitude");

            poi = cursor.getString(poiColIndex);
            city = cursor.getString(cityColIndex);
            lat = cursor.getDouble(latColIndex);
            lon = cursor.getDouble(lonColIndex);

            geoPosition = new GeoPosition(lat, lon);
            address = new SuggestedAddressLocalDB("", "", city, poi, geoPosition, SuggestedAddress.AddressType.POINT, GeocodingManager.GeocodingSource.LOCAL);
            houses.add(address);
        }
        return houses;
    }

    /**
     * The street query selects no coordinates, so each STREET entry gets a null position and an
     * empty house and point name.
     */
    private static ArrayList parseStreetRows(Cursor cursor) {
        ArrayList streets = new ArrayList();
        int streetColIndex;
        int cityColIndex;
        String street;
        String city;
        GeoPosition geoPosition;
        SuggestedAddressLocalDB address;

        while (cursor.moveToNext()) {
            streetColIndex = cursor.getColumnIndex("street_name");
            cityColIndex = cursor.getColumnIndex("city_name");
            street = cursor.getString(streetColIndex);
            city = cursor.getString(cityColIndex);
            geoPosition = null;
            address = new SuggestedAddressLocalDB(street, "", city, "", geoPosition, SuggestedAddress.AddressType.STREET, GeocodingManager.GeocodingSource.LOCAL);
            streets.add(address);
        }

        return streets;
    }

    /**
     * Ищет дома, точки и улицы в локальной базе по разобранному адресу
     */
    public static ArrayList searchLocal(HeuristicAddress heuristicAddress) {
        // Each list stays null when its cursor is null, and the later checks rely on that.
        ArrayList values = new ArrayList();
        ArrayList houses=null;
        ArrayList pois =null;
        ArrayList streets = null;
        final Context context = TaxophoneApplication.instance();

        String sqlHouse = "SELECT h.name AS house_name, s.name AS street_name, c.name AS city_name, " +
                "h.latitude AS latitude, h.longitude AS longitude FROM houses h " +
                "INNER JOIN streets s ON h.street_id=s.id " +
                "INNER JOIN cities c ON s.city_id=c.id " + WhereClauseBuilder.buildHouseWhere(heuristicAddress);

        // No arguments are bound, because every value from heuristicAddress is already inlined in
        // the WHERE text.
        Cursor housesCursor = AddressDatabaseHelper.getInstance(context).query(sqlHouse, null);

        String sqlPoi = "SELECT p.name AS poi_name, c.name AS city_name, " +
                "p.latitude AS latitude, p.longitude AS longitude FROM poi p " +
                "INNER JOIN cities c ON p.city_id=c.id " + WhereClauseBuilder.buildPoiWhere(heuristicAddress);

        Cursor poisCursor = AddressDatabaseHelper.getInstance(context).query(sqlPoi, null);

        String sqlStreet = "SELECT s.name AS street_name, c.name AS city_name FROM streets s " +
                "INNER JOIN cities c ON s.city_id=c.id " + WhereClauseBuilder.buildStreetWhere(heuristicAddress);

        // All three queries are issued before any cursor is read.
        Cursor streetsCursor = AddressDatabaseHelper.getInstance(context).query(sqlStreet, null);

        if (housesCursor != null) {
            // The cursor is registered with AddressSearchManager only while it is read and closed,
            // and is unregistered afterwards.
            AddressSearchManager.getInstance().registerCursor(housesCursor);
            houses = parseHouseRows(housesCursor);
            // Close is skipped when the cursor is already closed.
            if(!housesCursor.isClosed())housesCursor.close();
            AddressSearchManager.getInstance().unregisterCursor(housesCursor);
        }

        if (poisCursor != null) {
            AddressSearchManager.getInstance().registerCursor(poisCursor);
            pois = parsePoiRows(poisCursor);
            if(!poisCursor.isClosed())poisCursor.close();
            AddressSearchManager.getInstance().unregisterCursor(poisCursor);
        }

        if (streetsCursor != null) {
            AddressSearchManager.getInstance().registerCursor(streetsCursor);
            streets = parseStreetRows(streetsCursor);
            if(!streetsCursor.isClosed())streetsCursor.close();
            AddressSearchManager.getInstance().unregisterCursor(streetsCursor);
        }

        // A count is logged for every list that was produced, including empty ones.
        if (houses != null) {
            String text = String.format(Locale.US, "\u043f\u043e \u0437\u0430\u043f\u0440\u043e\u0441\u0443 [house=%1$s, street=%2$s, city=%3$s] \u043d\u0430\u0439\u0434\u0435\u043d\u043e %4$d \u0434\u043e\u043c\u043e\u0432", heuristicAddress.getHouse(), heuristicAddress.getStreet(), heuristicAddress.getCity(), houses.size());
            AppLogger.getInstance().debugTagged(LocalAddressFinder.class, "LOCAL_DB", text);
        }

        if (pois != null) {
            String text = String.format(Locale.US, "\u043f\u043e \u0437\u0430\u043f\u0440\u043e\u0441\u0443 [house=%1$s, street=%2$s, city=%3$s] \u043d\u0430\u0439\u0434\u0435\u043d\u043e %4$d \u0442\u043e\u0447\u0435\u043a", heuristicAddress.getHouse(), heuristicAddress.getStreet(), heuristicAddress.getCity(), pois.size());
            AppLogger.getInstance().debugTagged(LocalAddressFinder.class, "LOCAL_DB", text);
        }

        if (streets != null) {
            String text = String.format(Locale.US, "\u043f\u043e \u0437\u0430\u043f\u0440\u043e\u0441\u0443 [house=%1$s, street=%2$s, city=%3$s] \u043d\u0430\u0439\u0434\u0435\u043d\u043e %4$d \u0443\u043b\u0438\u0446", heuristicAddress.getHouse(), heuristicAddress.getStreet(), heuristicAddress.getCity(), streets.size());
            AppLogger.getInstance().debugTagged(LocalAddressFinder.class, "LOCAL_DB", text);
        }

        // Results keep a fixed order: houses, then points, then streets; empty or missing lists
        // add nothing.
        if (houses != null && !houses.isEmpty()) {
            values.addAll(houses);
        }

        if (pois != null && !pois.isEmpty()) {
            values.addAll(pois);
        }

        if (streets != null && !streets.isEmpty()) {
            values.addAll(streets);
        }

        // The returned list is never null; it is empty when nothing matched.
        return values;
    }

    /**
     * Ищет дома по городу, улице и номеру дома
     */
    public static ArrayList searchHouses(String city, String street, String house) {

        final Context context = TaxophoneApplication.instance();
        // если передан параметр house == null заменяем его на "%" для соответствия SQL, тоже самое и с остальными параметрами
        String searchCity = city == null ? "%" : city;
        String searchStreet = street == null ? "%" : street;
        // Only the house gets a trailing wildcard, which gives a prefix match: "12" matches 12,
        // 12A and 125, while a given city or street must match the whole name. Example:
        // searchHouses(null, "Main", "5") binds "%", "Main" and "5%", which means any city, a
        // street named exactly Main, and houses whose names start with 5.
        String searchHouse = house == null ? "%" : house + "%";

        String sql = "SELECT h.name AS house_name, s.name AS street_name, c.name AS city_name, " +
                "h.latitude AS latitude, h.longitude AS longitude FROM houses h " +
                "INNER JOIN streets s ON h.street_id=s.id " +
                "INNER JOIN cities c ON s.city_id=c.id " +
                "WHERE c.name LIKE ? AND s.name LIKE ? AND h.name LIKE ?";
        // Values are bound as arguments, so quotes in them need no escaping here.
        Cursor cursor = AddressDatabaseHelper.getInstance(context).query(sql, new String[]{searchCity, searchStreet, searchHouse});
        ArrayList houseCandidates = parseHouseRows(cursor);

        if (!cursor.isClosed()) cursor.close();

        // Null or empty inputs are logged as empty strings.
        String text = String.format(Locale.US, "\u043f\u043e \u0437\u0430\u043f\u0440\u043e\u0441\u0443 [house=%1$s, street=%2$s, city=%3$s] \u043d\u0430\u0439\u0434\u0435\u043d\u043e %4$d \u0434\u043e\u043c\u043e\u0432", TextUtils.isEmpty(house) ? "" : house, TextUtils.isEmpty(street) ? "" : street, TextUtils.isEmpty(city) ? "" : city, houseCandidates.size());
        AppLogger.getInstance().debugTagged(LocalAddressFinder.class, "LOCAL_DB", text);

        return houseCandidates;
    }
}
