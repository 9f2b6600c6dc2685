/*
 * Checks that SavedAddressesProvider writes the titled addresses of a created order into the Room
 * history and counts repeats. It also checks that a favourite is a history row with a name. The
 * database is shared across the process, so it is emptied before and after each test. Reads and
 * saves run on the io scheduler and are awaited with blocking calls, so the assertions see
 * finished writes.
 */
package com.zenrenix.taxophone.provider.saved_addresses_provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressBeforeCreating;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.create_order_request.OrderForCreatingResponse;
import com.zenrenix.taxophone.provider.saved_addresses_provider.models.HistoryAddress;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import io.reactivex.schedulers.Schedulers;
import savedaddresses.SavedAddresses;

/**
 * After an order is created its addresses are kept in the history (Room table HistoryAddresses);
 * a named one is a favourite.
 */
@RunWith(RobolectricTestRunner.class)
public class SavedAddressesProviderTest {

    /** The database is process-wide (DatabaseHolder): empty it as the app's own clear does. */
    @Before
    @After
    public void clearStoredAddresses() {
        // blockingGet waits until the clear has finished before the test body or the next test
        // begins.
        SavedAddresses.clearHistory().blockingGet();
    }

    @Test
    public void titledAddressesOfACreatedOrderGoToTheHistory() {
        // One address has a title and the other has only coordinates; the second should not be
        // stored.
        AddressBeforeCreating street = new AddressBeforeCreating();
        street.setTitle("Tverskaya 13");
        street.setLatitude(55.7615);
        street.setLongitude(37.6088);
        AddressBeforeCreating untitled = new AddressBeforeCreating();
        untitled.setLatitude(55.75);
        untitled.setLongitude(37.62);
        OrderForCreatingResponse response = new OrderForCreatingResponse();
        SavedAddressesProvider provider = SavedAddressesProvider.getInstance();

        // Room refuses the main thread, so the work runs on the io scheduler as in the app.
        Object emitted = provider.saveAddressesForCreate(Arrays.asList(street, untitled), response)
                .subscribeOn(Schedulers.io()).blockingGet();
        // loadRecentAddresses reads back what the save just wrote.
        List history = (List) provider.loadRecentAddresses().subscribeOn(Schedulers.io()).blockingGet();

        // The save passes on the same response object it was given, so it can sit inside the
        // order-creation chain.
        assertSame(response, emitted);
        // Only the titled address was kept.
        assertEquals(1, history.size());
        assertEquals("Tverskaya 13", ((HistoryAddress) history.get(0)).getTitle());
    }

    /**
     * Builds a titled address at a fixed longitude of 37.6, so that the title and latitude alone
     * tell addresses apart.
     */
    private static AddressBeforeCreating titled(String title, double latitude) {
        AddressBeforeCreating address = new AddressBeforeCreating();
        address.setTitle(title);
        address.setLatitude(latitude);
        address.setLongitude(37.6);
        return address;
    }

    @Test
    public void aRepeatedAddressRaisesTheCountOfItsOneRow() {
        SavedAddressesProvider provider = SavedAddressesProvider.getInstance();
        // Saving the same address for two orders gives a single row with a count of 2, not two
        // rows.
        for (int trip = 0; trip < 2; trip++) {
            provider.saveAddressesForCreate(Collections.singletonList(titled("Arbat 10", 55.75)),
                    new OrderForCreatingResponse()).subscribeOn(Schedulers.io()).blockingGet();
        }

        List history = (List) provider.loadHistory().subscribeOn(Schedulers.io()).blockingGet();
        assertEquals(1, history.size());
        assertEquals(2, ((HistoryAddress) history.get(0)).getCount());
    }

    @Test
    public void aFavouriteNamesItsHistoryRowAndRemovingItUnnamesTheRow() {
        SavedAddressesProvider provider = SavedAddressesProvider.getInstance();
        // The address goes into the history first, and is then named and saved as a favourite.
        HistoryAddress home = new HistoryAddress(titled("Tverskaya 13", 55.76));
        provider.addAddress(home).blockingAwait();
        home.setName("Home");
        provider.saveFavorite(home).blockingAwait();

        List favourites = (List) provider.loadFavorites().subscribeOn(Schedulers.io()).blockingGet();
        assertEquals(1, favourites.size());
        // A named row is listed among favourites, not in the history.
        assertTrue(((List) provider.loadHistory().subscribeOn(Schedulers.io()).blockingGet()).isEmpty());

        // names differ ignoring case
        HistoryAddress work = new HistoryAddress(titled("Arbat 10", 55.75));
        work.setName("HOME");
        // A clash is not thrown; the Completable's blockingGet returns it as the error value.
        Throwable error = provider.saveFavorite(work).blockingGet();
        assertTrue(error instanceof IOException);
        assertEquals("Item with the same name exists", error.getMessage());

        // the favourites screen removes a favourite: the row stays in the history without a name
        provider.addToHistory((HistoryAddress) favourites.get(0)).blockingAwait();
        assertTrue(((List) provider.loadFavorites().subscribeOn(Schedulers.io()).blockingGet()).isEmpty());
        List history = (List) provider.loadHistory().subscribeOn(Schedulers.io()).blockingGet();
        assertEquals("Tverskaya 13", ((HistoryAddress) history.get(0)).getTitle());
    }
}
