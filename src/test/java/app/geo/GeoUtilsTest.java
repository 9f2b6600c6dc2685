/*
 * Checks GeoUtils.isInsideCity with no polygon, so only the city circle decides. The radius is in
 * kilometres and is compared against distance on the globe, and a circle with a zero radius or no
 * circle at all contains nothing.
 */
package app.geo;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zenrenix.taxophone.provider.vtm_group_provider.models.CityInfo.CityCircle;

import org.junit.Test;

/**
 * City circle containment as the city checks use it (outside the city's polygon, here none):
 * radii in kilometres, great-circle distance, invalid circles hold nothing.
 */
public class GeoUtilsTest {

    @Test
    public void cityCircleContainsPointsWithinItsRadiusOnlyWhenTheCircleIsValid() {
        // Moscow centre; one degree of latitude is about 111.2 km.
        CityCircle moscow = new CityCircle(55.7558, 37.6173, 30, 50);

        // 0.1 degree of latitude is about 11.1 km, well inside the 30 km radius.
        assertTrue(GeoUtils.isInsideCity(55.8558, 37.6173, null, moscow));   // ~11 km north
        // 0.4 degree is about 44.5 km, outside 30 km.
        assertFalse(GeoUtils.isInsideCity(56.1558, 37.6173, null, moscow));  // ~44 km north
        // The same point is inside a circle with a 50 km radius.
        assertTrue(GeoUtils.isInsideCity(56.1558, 37.6173, null, new CityCircle(55.7558, 37.6173, 50, 50)));
        // A zero radius contains nothing, not even its own centre.
        assertFalse(GeoUtils.isInsideCity(55.7558, 37.6173, null, new CityCircle(55.7558, 37.6173, 0, 50)));
        // With neither a polygon nor a circle, every point is outside.
        assertFalse(GeoUtils.isInsideCity(55.7558, 37.6173, null, null));
    }
}
