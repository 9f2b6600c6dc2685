/*
 * The tests build DisplayingAddress rows from a suggested address and from a history address. They
 * check the row kind, the clean-point flag, the tidied subtitle, the joined full address and when
 * a row counts as a favourite.
 */
package address.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zenrenix.taxophone.provider.geocoding_provider.models.GeoPosition;
import com.zenrenix.taxophone.provider.geocoding_provider.models.SuggestedAddress;
import com.zenrenix.taxophone.provider.saved_addresses_provider.models.HistoryAddress;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.address3.GeocodingManager;

/**
 * The address list rows built from suggestions and history, as the address menu builds them.
 */
@RunWith(RobolectricTestRunner.class)
public class DisplayingAddressTest {

    private static SuggestedAddress suggestion(SuggestedAddress.AddressType type) {
        SuggestedAddress address = new SuggestedAddress("Lenina", "5", "Moscow", "Museum",
                new GeoPosition(55.7, 37.6), type, GeocodingManager.GeocodingSource.LOCAL, "p1");
        // The subtitle is padded with spaces and ends in a comma; the POINT case expects plain
        // Moscow back, so both are stripped.
        address.setSubtitle(" Moscow, ");
        return address;
    }

    @Test
    public void suggestionKeepsItsKindAndLosesTheTrailingComma() {
        // the row's icon is chosen by this kind (house, street or point)
        assertEquals(DisplayingAddress.AddressType.HOUSE,
                new DisplayingAddress(suggestion(SuggestedAddress.AddressType.HOUSE)).getAddressType());
        assertEquals(DisplayingAddress.AddressType.STREET,
                new DisplayingAddress(suggestion(SuggestedAddress.AddressType.STREET)).getAddressType());
        DisplayingAddress point = new DisplayingAddress(suggestion(SuggestedAddress.AddressType.POINT));
        assertEquals(DisplayingAddress.AddressType.POINT, point.getAddressType());
        assertTrue(point.isCleanPoi());
        assertEquals("Moscow", point.getSubtitle());
    }

    @Test
    public void historyAddressIsAFavouriteOnlyWithAName() {
        HistoryAddress history = new HistoryAddress();
        history.setTitle("Lenina, 5");
        history.setSubtitle("Moscow");
        // The history entry's clean-point flag is the int 2, and the row must still not count as a
        // clean point.
        history.setIsCleanPoi(2);
        DisplayingAddress plain = new DisplayingAddress(history);
        assertFalse(plain.isFavorite());
        assertFalse(plain.isCleanPoi());
        // Title Lenina, 5 and subtitle Moscow give Lenina 5, Moscow: the title's comma is dropped
        // and a comma joins the two parts.
        assertEquals("Lenina 5, Moscow", plain.getFullAddress());

        history.setName("Home");
        assertTrue(new DisplayingAddress(history).isFavorite());
    }
}
