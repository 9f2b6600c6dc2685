/*
 * The tests query the address database shipped as R.raw.addresses with an exact city, street and
 * house search, a search from a parsed address, and a radius search around a position. Each result
 * is read back as SuggestedAddress entries.
 */
package app.address;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.robolectric.RuntimeEnvironment;

import com.zenrenix.taxophone.provider.geocoding_provider.models.GeoPosition;
import com.zenrenix.taxophone.provider.geocoding_provider.models.HeuristicAddress;
import com.zenrenix.taxophone.provider.geocoding_provider.models.SuggestedAddress;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

/**
 * The local address search over the database shipped in R.raw.addresses (build/addresses.sql).
 */
@RunWith(RobolectricTestRunner.class)
public class LocalAddressSearchTest {

    @Test
    public void findsHouseByCityStreetAndHouse() {
        // City, street and house must all match; exactly one house, Тверская 13, comes back.
        ArrayList found = LocalAddressRepository.searchHouses("Москва", "Тверская", "13");

        assertEquals(1, found.size());
        SuggestedAddress house = (SuggestedAddress) found.get(0);
        assertEquals("Тверская", house.getStreet());
        assertEquals("13", house.getHouse());
        assertEquals(55.7615, house.getLatitude(), 1e-6);
        assertEquals(37.6088, house.getLongitude(), 1e-6);
    }

    @Test
    public void parsedAddressMatchesStreetWordsAndHousePrefix() {
        HeuristicAddress address = new HeuristicAddress();
        // The street is lowercase and the house is only 22, yet the first hit is house 22А: the
        // street matches regardless of case and the house by prefix.
        address.setStreet("тверская");
        address.setHouse("22");

        ArrayList found = LocalAddressRepository.searchLocal(address);

        assertEquals("22А", ((SuggestedAddress) found.get(0)).getHouse());
    }

    @Test
    public void findsOnlyWhatLiesInsideTheRadius() {
        // Within a radius of 100 around this position only house 10 lies; the same radius around
        // 0.5, 0.5 finds nothing.
        ArrayList near = LocalAddressFinder.findNearby(new GeoPosition(55.7518, 37.5984), 100,
                RuntimeEnvironment.getApplication());

        assertEquals(1, near.size());
        assertEquals("10", ((SuggestedAddress) near.get(0)).getHouse());
        assertTrue(LocalAddressFinder.findNearby(new GeoPosition(0.5, 0.5), 100,
                RuntimeEnvironment.getApplication()).isEmpty());
    }
}
