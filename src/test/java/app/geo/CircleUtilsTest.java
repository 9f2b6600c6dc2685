package app.geo;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zenrenix.taxophone.provider.vtm_group_provider.models.CityInfo.CityCircle;

import org.junit.Test;

/**
 * City circle containment: radii in kilometres, great-circle distance, invalid circles hold nothing.
 */
public class CircleUtilsTest {

    @Test
    public void cityCircleContainsPointsWithinItsRadiusOnlyWhenTheCircleIsValid() {
        // Moscow centre; one degree of latitude is about 111.2 km.
        CityCircle moscow = new CityCircle(55.7558, 37.6173, 30, 50);

        assertTrue(CircleUtils.isInCircle(55.8558, 37.6173, moscow));   // ~11 km north
        assertFalse(CircleUtils.isInCircle(56.1558, 37.6173, moscow));  // ~44 km north
        assertTrue(CircleUtils.isInRadius(56.1558, 37.6173, 55.7558, 37.6173, 50));
        assertFalse(CircleUtils.isInCircle(55.7558, 37.6173, new CityCircle(55.7558, 37.6173, 0, 50)));
        assertFalse(CircleUtils.isInCircle(55.7558, 37.6173, null));
    }
}
