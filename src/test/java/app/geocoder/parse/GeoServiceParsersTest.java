/*
 * Checks ReverseGeocodeParser and SearchResultParser on JSON answers from the geo service. Entries
 * are read by their kind, missing fields become empty strings or no coordinates, and a malformed
 * entry ends the search read while keeping earlier results. Null or empty answers give null for
 * the reverse lookup and an empty list for the search.
 */
package app.geocoder.parse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zenrenix.taxophone.provider.geocoding_provider.models.SuggestedAddress;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

import app.address3.GeocodingManager;

/**
 * Reading the geo service's answers: the reverse lookup of one point and the address search.
 */
@RunWith(RobolectricTestRunner.class)
public class GeoServiceParsersTest {

    /**
     * Parses the JSON text and takes the root object.
     */
    private static JsonObject json(String text) {
        return JsonParser.parseString(text).getAsJsonObject();
    }

    @Test
    public void reverseLookupReadsTheAddressAndDefaultsWhatIsMissing() {
        // The reverse lookup reads the fields from the "address" object.
        SuggestedAddress house = ReverseGeocodeParser.parseSuggestedAddress(json("{\"address\":{\"kind\":\"house\","
                + "\"city\":\"Moscow\",\"street\":\"Arbat\",\"house\":\"10\",\"lat\":55.75,\"lon\":37.59}}"));

        assertEquals(SuggestedAddress.AddressType.HOUSE, house.getAddressType());
        assertEquals("Arbat", house.getStreet());
        assertEquals("10", house.getHouse());
        assertEquals(55.75, house.getLatitude(), 1e-9);
        // Every parsed suggestion is tagged with the geo service as its source.
        assertEquals(GeocodingManager.GeocodingSource.TM_GEO_SERVICE, house.getGeocodingType());

        // Without a kind the type is UNKNOWN, a missing street becomes "", and no lat/lon means no
        // coordinates.
        SuggestedAddress bare = ReverseGeocodeParser.parseSuggestedAddress(json("{\"address\":{\"city\":\"Moscow\"}}"));
        assertEquals(SuggestedAddress.AddressType.UNKNOWN, bare.getAddressType());
        assertEquals("", bare.getStreet());
        assertFalse(bare.withCoordinates());

        // An answer without "address" gives null, and so does null input.
        assertNull(ReverseGeocodeParser.parseSuggestedAddress(json("{\"error\":1}")));
        assertNull(ReverseGeocodeParser.parseSuggestedAddress(null));
    }

    @Test
    public void searchDropsStreetPositionsAndFieldsOfUnknownKinds() {
        ArrayList result = SearchResultParser.parseAddresses(json("{\"addresses\":["
                + "{\"kind\":\"street\",\"city\":\"Moscow\",\"street\":\"Arbat\",\"lat\":55.75,\"lon\":37.59},"
                + "{\"kind\":\"point\",\"city\":\"Moscow\",\"point\":\"Bolshoi Theatre\",\"lat\":55.76,\"lon\":\"bad\"},"
                + "{\"kind\":\"metro\",\"city\":\"Moscow\",\"street\":\"Arbat\",\"lat\":55.75,\"lon\":37.59}]}"));

        SuggestedAddress street = (SuggestedAddress) result.get(0);
        assertEquals(SuggestedAddress.AddressType.STREET, street.getAddressType());
        assertEquals("Arbat", street.getStreet());
        // A street keeps its name but drops the lat/lon it was sent with.
        assertFalse(street.withCoordinates());
        // a bad longitude is left at 0 and the point is kept
        SuggestedAddress point = (SuggestedAddress) result.get(1);
        // For the point kind, the "point" field is read as the POI name.
        assertEquals("Bolshoi Theatre", point.getPoi());
        assertEquals(55.76, point.getLatitude(), 1e-9);
        // The bad longitude becomes 0 while the valid latitude is kept.
        assertEquals(0, point.getLongitude(), 0);
        SuggestedAddress unknown = (SuggestedAddress) result.get(2);
        // An unknown kind ("metro") becomes UNKNOWN and none of its fields are read: the city is
        // empty and there are no coordinates, even though both were sent.
        assertEquals(SuggestedAddress.AddressType.UNKNOWN, unknown.getAddressType());
        assertEquals("", unknown.getCity());
        assertFalse(unknown.withCoordinates());
    }

    @Test
    public void searchKeepsWhatWasReadBeforeABrokenEntry() {
        // The second entry is a string, not an object. Reading stops there, so the third house is
        // lost.
        ArrayList result = SearchResultParser.parseAddresses(json("{\"addresses\":["
                + "{\"kind\":\"house\",\"city\":\"Moscow\",\"street\":\"Arbat\",\"house\":\"10\",\"lat\":55.75,\"lon\":37.59},"
                + "\"not an object\",{\"kind\":\"house\",\"street\":\"Arbat\",\"house\":\"38\"}]}"));

        assertEquals(1, result.size());
        assertEquals("10", ((SuggestedAddress) result.get(0)).getHouse());
        // A missing "addresses" field and a null answer both give an empty list, never null.
        assertTrue(SearchResultParser.parseAddresses(json("{}")).isEmpty());
        assertTrue(SearchResultParser.parseAddresses(null).isEmpty());
    }
}
