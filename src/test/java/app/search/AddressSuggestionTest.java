/*
 * Builds AddressSuggestion objects from JSON and checks how their optional fields read. The helper
 * places caller-supplied fields in front of fixed ones, both at the top level and inside
 * suggest_item, so each case varies only the fields under test.
 */
package app.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Optional string fields of the address-suggestion JSON, as the suggestion reads them: what reads
 * as a value and what as absent.
 */
@RunWith(RobolectricTestRunner.class)
public class AddressSuggestionTest {

    /**
     * Each fragment must be empty or end with a comma, because fixed fields follow it.
     */
    private static AddressSuggestion suggestion(String fields, String itemFields) {
        return new AddressSuggestion(JsonParser.parseString("{" + fields + "\"count\":1,\"last_date\":\"05.03.2021\","
                + "\"suggest_item\":{" + itemFields + "\"suggest_item_type\":1,\"geocoder_type\":1,\"city\":\"Москва\","
                + "\"street\":\"Тверская\",\"geo_point\":{\"latitude\":55.76,\"longitude\":37.6},\"is_from_map\":false}}")
                .getAsJsonObject());
    }

    @Test
    public void readsStringsAndPrimitivesButTreatsMissingNullAndStructuresAsAbsent() {
        AddressSuggestion read = suggestion("\"value\":\"Тверская, 7\",\"entrance\":2,", "\"house\":7,\"poi\":true,");
        assertEquals("Тверская, 7", read.getValue());
        // A numeric entrance reads as its text, so 2 becomes "2".
        assertEquals("2", read.getEntrance());
        // poi "true" differs from the city, so the street and the house are shown
        assertEquals("Москва, Тверская, 7", read.getItemText());

        // A null, an empty array and an empty object all read as absent rather than as text.
        AddressSuggestion absent = suggestion("\"value\":null,\"entrance\":[],", "\"house\":{},\"poi\":\"Кремль\",");
        assertNull(absent.getValue());
        assertNull(absent.getEntrance());
        // The house, given as an object, is dropped, so only the city and the street remain.
        assertEquals("Москва, Тверская", absent.getItemText());
        // without a poi only the city is shown
        assertEquals("Москва", suggestion("", "").getItemText());
        // With no value field at all, the value reads as null.
        assertNull(suggestion("", "").getValue());
    }

    @Test
    public void aPlaceFromTheLocalBaseWithAStreetButNoCityShowsItsStreet() {
        // Here geocoder_type is 2, type_field is set, and the city field is missing.
        AddressSuggestion place = new AddressSuggestion(JsonParser.parseString("{\"count\":1,\"last_date\":\"05.03.2021\","
                + "\"suggest_item\":{\"suggest_item_type\":1,\"geocoder_type\":2,\"type_field\":1,\"street\":\"Тверская\","
                + "\"geo_point\":{\"latitude\":55.76,\"longitude\":37.6},\"is_from_map\":false}}").getAsJsonObject());

        // The text is the street alone, with no leading separator for the absent city.
        assertEquals("Тверская", place.getItemText());
    }
}
