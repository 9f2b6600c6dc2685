/*
 * Checks YandexAddressParser on Yandex geocoder answers built from a JSON template. Each
 * featureMember's kind selects the suggestion type. The street and house come from Thoroughfare
 * and Premise, the city from LocalityName, and the position text lists longitude before latitude.
 * parseAll reads every member, while parseFirst reads only the first.
 */
package app.geocoding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonParser;
import com.zenrenix.taxophone.provider.geocoding_provider.models.SuggestedAddress;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

/**
 * Reading Yandex geocoder answers into suggestions.
 */
@RunWith(RobolectricTestRunner.class)
public class YandexAddressParserTest {

    /**
     * Builds one featureMember. The thoroughfare argument is inserted as raw JSON, and pos is
     * given as "longitude latitude".
     */
    private static String member(String kind, String name, String pos, String thoroughfare) {
        return "{\"GeoObject\":{\"name\":\"" + name + "\",\"description\":\"Москва, Россия\","
                + "\"Point\":{\"pos\":\"" + pos + "\"},"
                + "\"metaDataProperty\":{\"GeocoderMetaData\":{\"kind\":\"" + kind + "\","
                + "\"AddressDetails\":{\"Country\":{\"AddressLine\":\"Москва, " + name + "\","
                + "\"AdministrativeArea\":{\"AdministrativeAreaName\":\"Москва\","
                + "\"Locality\":{\"LocalityName\":\"Москва\",\"Thoroughfare\":" + thoroughfare + "}}}}}}}}";
    }

    /**
     * Wraps the members in the response → GeoObjectCollection → featureMember array.
     */
    private static String answer(String... members) {
        return "{\"response\":{\"GeoObjectCollection\":{\"featureMember\":[" + String.join(",", members) + "]}}}";
    }

    @Test
    public void houseKeepsStreetNumberAndSwappedCoordinates() {
        String house = member("house", "Тверская улица, 13", "37.6088 55.7615",
                "{\"ThoroughfareName\":\"Тверская улица\",\"Premise\":{\"PremiseNumber\":\"13\"}}");

        ArrayList result = new YandexAddressParser().parseAll(JsonParser.parseString(answer(house)));

        SuggestedAddress address = (SuggestedAddress) result.get(0);
        assertEquals(SuggestedAddress.AddressType.HOUSE, address.getAddressType());
        assertEquals("Тверская улица", address.getStreet());
        assertEquals("13", address.getHouse());
        // The city is read from the locality name.
        assertEquals("Москва", address.getCity());
        // The latitude is the second number in pos and the longitude the first, so the pair is
        // swapped.
        assertEquals(55.7615, address.getLatitude(), 1e-9);
        assertEquals(37.6088, address.getLongitude(), 1e-9);
    }

    @Test
    public void streetHasNoPointAndUnknownKindIsAPoint() {
        String street = member("street", "Тверская улица", "37.61 55.76",
                "{\"ThoroughfareName\":\"Тверская улица\"}");
        // An empty Thoroughfare gives no street, and the kind "station" is not otherwise
        // recognised.
        String station = member("station", "Белорусский вокзал", "37.58 55.77", "{}");

        ArrayList result = new YandexAddressParser().parseAll(JsonParser.parseString(answer(street, station)));

        assertEquals(SuggestedAddress.AddressType.STREET, ((SuggestedAddress) result.get(0)).getAddressType());
        // A street suggestion has no coordinates even though its pos was sent.
        assertTrue(!((SuggestedAddress) result.get(0)).withCoordinates());
        // The unrecognised kind is treated as a POINT.
        assertEquals(SuggestedAddress.AddressType.POINT, ((SuggestedAddress) result.get(1)).getAddressType());
    }

    @Test
    public void brokenAnswerGivesEmptyListAndFirstOnlyReadsOne() {
        // A response without GeoObjectCollection gives an empty list rather than an error.
        assertTrue(new YandexAddressParser().parseAll(JsonParser.parseString("{\"response\":{}}")).isEmpty());
        String a = member("house", "A, 1", "1 2", "{\"ThoroughfareName\":\"A\",\"Premise\":{\"PremiseNumber\":\"1\"}}");
        String b = member("house", "B, 2", "3 4", "{\"ThoroughfareName\":\"B\",\"Premise\":{\"PremiseNumber\":\"2\"}}");
        // Of two valid houses, parseFirst returns only one.
        ArrayList first = new YandexAddressParser().parseFirst(JsonParser.parseString(answer(a, b)));
        assertEquals(1, first.size());
        // A null answer gives an empty list, not null.
        assertTrue(new YandexAddressParser().parseFirst(null).isEmpty());
    }
}
