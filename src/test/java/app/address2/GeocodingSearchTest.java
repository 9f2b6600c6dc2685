/*
 * GeocodingSearch.parseAddresses reads the data.addresses array of a reverse geocoding answer into
 * SuggestedAddress entries marked with the TAXI_MASTER source. Each entry's kind is mapped to a
 * type.
 */
package app.address2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonParser;
import com.zenrenix.taxophone.provider.geocoding_provider.models.SuggestedAddress;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

import app.address3.GeocodingManager;

/**
 * Reading the taxi server's reverse geocoding answer.
 */
@RunWith(RobolectricTestRunner.class)
public class GeocodingSearchTest {

    /**
     * Every entry has the same city and position and an empty point name, so only kind, street and
     * house vary between them.
     */
    private static String entry(String kind, String street, String house) {
        return "{\"city\":\"Москва\",\"street\":\"" + street + "\",\"house\":\"" + house + "\",\"point\":\"\","
                + "\"kind\":\"" + kind + "\",\"lat\":55.75,\"lon\":37.6}";
    }

    @Test
    public void entriesBecomeTaxiServerSuggestionsByKind() {
        String json = "{\"data\":{\"addresses\":[" + entry("house", "Арбат", "10") + "," + entry("street", "Арбат", "")
                + "," + entry("crossing", "Арбат", "") + "]}}";

        ArrayList<SuggestedAddress> result = GeocodingSearch.parseAddresses(JsonParser.parseString(json).getAsJsonObject());

        assertEquals(3, result.size());
        assertEquals(SuggestedAddress.AddressType.HOUSE, result.get(0).getAddressType());
        assertEquals("10", result.get(0).getHouse());
        assertEquals(GeocodingManager.GeocodingSource.TAXI_MASTER, result.get(0).getGeocodingType());
        assertEquals(SuggestedAddress.AddressType.STREET, result.get(1).getAddressType());
        // An unknown kind, crossing, still yields an entry, just without a type.
        assertNull(result.get(2).getAddressType());
    }

    @Test
    public void malformedEntryStopsParsingButKeepsWhatWasRead() {
        // The middle entry carries only a city; reading stops there, so the valid house 38 after
        // it is lost while house 10 before it is kept.
        String json = "{\"data\":{\"addresses\":[" + entry("house", "Арбат", "10") + ",{\"city\":\"Москва\"},"
                + entry("house", "Арбат", "38") + "]}}";

        assertEquals(1, GeocodingSearch.parseAddresses(JsonParser.parseString(json).getAsJsonObject()).size());
        // A null answer gives an empty list rather than an exception.
        assertTrue(GeocodingSearch.parseAddresses(null).isEmpty());
    }
}
