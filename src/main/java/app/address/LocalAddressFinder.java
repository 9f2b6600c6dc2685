/*
 * Finds houses and points of interest whose coordinates fall inside a box around a given position,
 * using the shared address database. findNearby builds the box with BoundsUtils and runs one
 * joined query for houses and one for points, with the box edges as bound arguments. parseHouses
 * and parsePois turn each cursor's rows into SuggestedAddressLocalDB entries. Each cursor is
 * closed right after parsing, counts are logged under the LOCAL_DB tag, and the result lists
 * houses first, then points.
 */
package app.address;

import android.content.Context;
import android.database.Cursor;

import app.log.AppLogger;
import app.geo.BoundsUtils;
import app.geo.Bounds;
import app.address3.GeocodingManager;

import com.zenrenix.taxophone.provider.geocoding_provider.models.GeoPosition;
import com.zenrenix.taxophone.provider.geocoding_provider.models.SuggestedAddress;
import com.zenrenix.taxophone.provider.geocoding_provider.models.SuggestedAddressLocalDB;

import java.util.ArrayList;
import java.util.Locale;

public abstract class LocalAddressFinder {

    /**
     * Walks the cursor from its current position to the end and makes one HOUSE entry per row with
     * an empty point name; an empty cursor gives an empty list.
     */
    private static ArrayList parseHouses(Cursor cursor) {
        ArrayList houses = new ArrayList();
        while (cursor.moveToNext()) {
            // Indices are looked up by the aliases used in the SELECT, so renaming an alias there
            // breaks this lookup.
            int houseColumnIndex = cursor.getColumnIndex("house_name");
            int streetColumnIndex = cursor.getColumnIndex("street_name");
            int cityColumnIndex = cursor.getColumnIndex("city_name");
            int latColumnIndex = cursor.getColumnIndex("latitude");
            int lonColumnIndex = cursor.getColumnIndex("longitude");
            String houseName = cursor.getString(houseColumnIndex);
            String streetName = cursor.getString(streetColumnIndex);
            String cityName = cursor.getString(cityColumnIndex);
            String latString = cursor.getString(latColumnIndex);
            String lonString = cursor.getString(lonColumnIndex);
            // Coordinates are read as text and parsed; a null or non-numeric value throws and
            // aborts the whole search.
            double latDouble = Double.parseDouble(latString);
            double lonDouble = Double.parseDouble(lonString);
            GeoPosition geoPosition = new GeoPosition(latDouble, lonDouble);
            SuggestedAddressLocalDB address = new SuggestedAddressLocalDB(streetName, houseName, cityName, "", geoPosition, SuggestedAddress.AddressType.HOUSE, GeocodingManager.GeocodingSource.LOCAL);
            houses.add(address);
        }
        return houses;
    }

    /**
     * Same walk as parseHouses, but each row becomes a POINT entry with empty street and house and
     * the point name set.
     */
    private static ArrayList parsePois(Cursor cursor) {
        ArrayList houses = new ArrayList();
        while (cursor.moveToNext()) {
            int poiNameColumnIndex = cursor.getColumnIndex("poi_name");
            int cityColumnIndex = cursor.getColumnIndex("city_name");
            int latColumnIndex = cursor.getColumnIndex("latitude");
            int lonColumnIndex = cursor.getColumnIndex("longitude");
            String poiName = cursor.getString(poiNameColumnIndex);
            String cityName = cursor.getString(cityColumnIndex);
            String latString = cursor.getString(latColumnIndex);
            String lonString = cursor.getString(lonColumnIndex);
            double latDouble = Double.parseDouble(latString);
            double lonDouble = Double.parseDouble(lonString);
            GeoPosition geoPosition = new GeoPosition(latDouble, lonDouble);
            SuggestedAddressLocalDB suggestedAddress = new SuggestedAddressLocalDB("", "", cityName, poiName, geoPosition, SuggestedAddress.AddressType.POINT, GeocodingManager.GeocodingSource.LOCAL);
            houses.add(suggestedAddress);
        }
        return houses;
    }

    public static ArrayList findNearby(GeoPosition geoPosition, double radius, Context context) {

        ArrayList nearbyAddresses = new ArrayList();

        // The SQL compares latitude with minX/maxX and longitude with minY/maxY, so Bounds must
        // keep that axis order.
        Bounds bounds = BoundsUtils.createBounds(geoPosition, radius);

        String sql1 = "SELECT h.name AS house_name, s.name AS street_name, c.name AS city_name, " +
                "h.latitude AS latitude, h.longitude AS longitude FROM houses h " +
                "INNER JOIN streets s ON h.street_id=s.id " +
                "INNER JOIN cities c ON s.city_id=c.id " +
                "WHERE h.latitude > ? AND h.latitude < ? AND h.longitude > ? AND h.longitude < ?";
        // The four bounds fill the placeholders in order: min latitude, max latitude, min
        // longitude, max longitude.
        Cursor cursor1 = AddressDatabaseHelper.getInstance(context).query(sql1, new String[]{String.valueOf(bounds.getMinX()), String.valueOf(bounds.getMaxX()), String.valueOf(bounds.getMinY()), String.valueOf(bounds.getMaxY())});
        ArrayList houseCandidates = parseHouses(cursor1);
        cursor1.close();
        // Locale.US keeps a dot as the decimal separator and six decimals, so 55.75 is logged as
        // 55.750000.
        String text1 = String.format(Locale.US, "\u043f\u043e \u043a\u043e\u043e\u0440\u0434\u0438\u043d\u0430\u0442\u0430\u043c [%1$.6f, %2$.6f] \u043d\u0430\u0439\u0434\u0435\u043d\u043e %3$d \u0434\u043e\u043c\u043e\u0432", geoPosition.getLatitude(), geoPosition.getLongitude(), houseCandidates.size());
        AppLogger.getInstance().debugTagged(LocalAddressFinder.class, "LOCAL_DB", text1);

        String sql2 = "SELECT p.name AS poi_name, c.name AS city_name, " +
                "p.latitude AS latitude, p.longitude AS longitude FROM poi p " +
                "INNER JOIN cities c ON p.city_id=c.id " +
                "WHERE p.latitude > ? AND p.latitude < ? AND p.longitude > ? AND p.longitude < ?";
        Cursor cursor2 = AddressDatabaseHelper.getInstance(context).query(sql2, new String[]{String.valueOf(bounds.getMinX()), String.valueOf(bounds.getMaxX()), String.valueOf(bounds.getMinY()), String.valueOf(bounds.getMaxY())});
        ArrayList poiCandidates = parsePois(cursor2);
        cursor2.close();

        String text2 = String.format(Locale.US, "\u043f\u043e \u043a\u043e\u043e\u0440\u0434\u0438\u043d\u0430\u0442\u0430\u043c [%1$.6f, %2$.6f] \u043d\u0430\u0439\u0434\u0435\u043d\u043e %3$d \u0430\u0434\u0440\u0435\u0441\u043e\u0432", geoPosition.getLatitude(), geoPosition.getLongitude(), poiCandidates.size());
        AppLogger.getInstance().debugTagged(LocalAddressFinder.class, "LOCAL_DB", text2);
        // Houses come before points in the combined list.
        nearbyAddresses.addAll(houseCandidates);
        nearbyAddresses.addAll(poiCandidates);
        return nearbyAddresses;
    }
}
