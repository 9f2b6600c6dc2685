/*
 * Checks AddressSuggestSorter: the comparator built from the whole list and the query, and the
 * filter by address type. The helpers build local-database suggestions in one city, so only the
 * street and house differ between entries.
 */
package app.address3;

import static org.junit.Assert.assertEquals;

import com.zenrenix.taxophone.provider.geocoding_provider.models.GeoPosition;
import com.zenrenix.taxophone.provider.geocoding_provider.models.SuggestedAddress;
import com.zenrenix.taxophone.provider.geocoding_provider.models.SuggestedAddressLocalDB;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

/**
 * Ordering and filtering of address suggestions. Latin names: the JVM's \p{Alnum} is ASCII-only
 * (Android's ICU regex is Unicode), so Cyrillic titles would normalize to "" off-device.
 */
@RunWith(RobolectricTestRunner.class)
public class AddressSuggestSorterTest {

    /**
     * A street suggestion has an empty house and a null position.
     */
    private static SuggestedAddress street(String name) {
        return new SuggestedAddressLocalDB(name, "", "Moscow", "", null, SuggestedAddress.AddressType.STREET,
                GeocodingManager.GeocodingSource.LOCAL);
    }

    /**
     * A house suggestion has a fixed position.
     */
    private static SuggestedAddress house(String street, String house) {
        return new SuggestedAddressLocalDB(street, house, "Moscow", "", new GeoPosition(55.7, 37.6),
                SuggestedAddress.AddressType.HOUSE, GeocodingManager.GeocodingSource.LOCAL);
    }

    @Test
    public void titlesStartingWithTheQueryComeFirstThenTitlesContainingIt() {
        // The streets start in an order that differs from the expected one, so passing requires an
        // actual reorder.
        ArrayList<SuggestedAddress> list = new ArrayList<>(Arrays.asList(street("Arbat"), street("Novaya Tverskaya"), street("Tverskaya")));

        // The comparator is built from the list itself and the query, and the list is sorted in
        // place.
        Collections.sort(list, AddressSuggestSorter.createComparator(list, "Tverskaya"));

        // An exact or prefix match ranks first, a title that contains the query in the middle
        // ranks second, and an unrelated title ranks last.
        assertEquals("Tverskaya", list.get(0).getStreet());
        assertEquals("Novaya Tverskaya", list.get(1).getStreet());
        assertEquals("Arbat", list.get(2).getStreet());
    }

    @Test
    public void typeFilterKeepsOnlyTheAskedTypesInOrder() {
        // The list is a raw ArrayList because filterByAddressType takes and returns one.
        ArrayList list = new ArrayList(Arrays.asList(street("Arbat"), house("Arbat", "10"), house("Arbat", "38")));

        // The one street is dropped and the two houses remain in their original order, so index 1
        // is still house "38".
        ArrayList houses = AddressSuggestSorter.filterByAddressType(list, SuggestedAddress.AddressType.HOUSE);

        assertEquals(2, houses.size());
        assertEquals("38", ((SuggestedAddress) houses.get(1)).getHouse());
    }
}
