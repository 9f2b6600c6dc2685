/*
 * Checks that CityInfoDeserializer keeps a city when only its circle or its polygon cannot be
 * read, and sets only that part to null. The helper builds a city with a valid id, name and a
 * one-point range, then appends the circle fields under test.
 */
package com.zenrenix.taxophone.provider.vtm_group_provider.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.google.gson.JsonParser;
import com.zenrenix.taxophone.provider.vtm_group_provider.models.CityInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** One city of the group answer, as GarlaVexLoader reads it. */
@RunWith(RobolectricTestRunner.class)
public class CityInfoDeserializerTest {

    /**
     * The fields are inserted raw after the ranges, so they must start with a key, not a comma.
     */
    private static CityInfo city(String fields) {
        return new CityInfoDeserializer().deserialize(JsonParser.parseString(
                "{\"id\":3,\"name\":\"Riga\",\"visible\":true,\"ranges\":[{\"lat\":56.9,\"lon\":24.1}]," + fields + "}"),
                CityInfo.class, null);
    }

    @Test
    public void unreadableCircleOrRangeLeavesOnlyThatPartEmpty() {
        CityInfo nullLatitude = city("\"latitude\":null,\"longitude\":24.1,\"radius\":30");
        assertEquals("Riga", nullLatitude.getName());
        assertNull(nullLatitude.getCityCircle());

        // A radius that is not a number gives no circle.
        assertNull(city("\"latitude\":56.9,\"longitude\":24.1,\"radius\":\"wide\"").getCityCircle());
        // With all three circle fields numeric, the radius 30 is kept.
        assertEquals(30, city("\"latitude\":56.9,\"longitude\":24.1,\"radius\":30").getCityCircle().getRadius());

        // Built without the helper so that the only range point has a null latitude.
        CityInfo nullPoint = new CityInfoDeserializer().deserialize(JsonParser.parseString(
                "{\"id\":3,\"name\":\"Riga\",\"visible\":true,\"ranges\":[{\"lat\":null,\"lon\":24.1}]}"),
                CityInfo.class, null);
        assertEquals(3, nullPoint.getGeoObjectId());
        // The unreadable point leaves no polygon, while the id is still read.
        assertNull(nullPoint.getPolygon());
    }
}
