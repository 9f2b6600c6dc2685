/*
 * ZenreNixGeocoder.parseAddresses turns the data.addresses array of the typed-address search
 * answer into SuggestedAddress entries. The kind picks the type, the fields are copied for known
 * kinds, and every entry is marked TAXI_MASTER. The list ends early at an entry whose place_id is
 * null. An answer with no addresses array, or no answer at all, gives an empty list.
 */
package app.address2;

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
 * Reading the taxi server's address search answer (the typed-address search).
 */
@RunWith(RobolectricTestRunner.class)
public class ZenreNixGeocoderTest {

    /**
     * Wraps the given entry strings into the data.addresses array of an answer.
     */
    private static JsonObject answer(String... entries) {
        return JsonParser.parseString("{\"data\":{\"addresses\":[" + String.join(",", entries) + "]}}").getAsJsonObject();
    }

    @Test
    public void kindsGiveTypesAndOnlyKnownKindsGetCoordinates() {
        // A house, a point with its own house and a metro entry, the last of a kind the parser
        // doesn't know.
        ArrayList<SuggestedAddress> result = ZenreNixGeocoder.parseAddresses(answer(
                "{\"kind\":\"house\",\"city\":\"Moscow\",\"street\":\"Arbat\",\"house\":\"10\",\"place_id\":\"p1\",\"lat\":55.75,\"lon\":37.59}",
                "{\"kind\":\"point\",\"city\":\"Moscow\",\"street\":\"Teatralnaya\",\"house\":\"1\",\"point\":\"Bolshoi\",\"lat\":55.76,\"lon\":37.62}",
                "{\"kind\":\"metro\",\"city\":\"Moscow\",\"street\":\"Arbat\",\"lat\":55.75,\"lon\":37.59}"));

        SuggestedAddress house = result.get(0);
        assertEquals(SuggestedAddress.AddressType.HOUSE, house.getAddressType());
        assertEquals("Arbat", house.getStreet());
        assertEquals("10", house.getHouse());
        assertEquals("Moscow", house.getCity());
        assertEquals("p1", house.getPlaceId());
        assertEquals(37.59, house.getLongitude(), 1e-9);
        assertEquals(GeocodingManager.GeocodingSource.TAXI_MASTER, house.getGeocodingType());
        // a point with its own house keeps the fields as sent
        assertEquals(SuggestedAddress.AddressType.POINT, result.get(1).getAddressType());
        assertEquals("Bolshoi", result.get(1).getPoi());
        assertEquals("1", result.get(1).getHouse());
        // an unknown kind is still listed, without type, fields or coordinates
        assertNull(result.get(2).getAddressType());
        // The metro entry was sent with street Arbat, yet its street comes back empty.
        assertEquals("", result.get(2).getStreet());
        assertFalse(result.get(2).withCoordinates());
    }

    @Test
    public void aNullPlaceIdStopsTheListAndMissingDataGivesNone() {
        // The first street has no place_id key and is kept. The second sends place_id as null and
        // ends the list, so Petrovka after it is never read.
        ArrayList<SuggestedAddress> result = ZenreNixGeocoder.parseAddresses(answer(
                "{\"kind\":\"street\",\"city\":\"Moscow\",\"street\":\"Arbat\",\"house\":\"\",\"lat\":55.75,\"lon\":37.59}",
                "{\"kind\":\"street\",\"city\":\"Moscow\",\"street\":\"Tverskaya\",\"house\":\"\",\"place_id\":null}",
                "{\"kind\":\"street\",\"city\":\"Moscow\",\"street\":\"Petrovka\",\"house\":\"\"}"));

        assertEquals(1, result.size());
        assertEquals("Arbat", result.get(0).getStreet());
        assertTrue(ZenreNixGeocoder.parseAddresses(JsonParser.parseString("{\"data\":{}}").getAsJsonObject()).isEmpty());
        assertTrue(ZenreNixGeocoder.parseAddresses(null).isEmpty());
    }
}
