package com.zenrenix.taxophone.provider.saved_addresses_provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressBeforeCreating;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.create_order_request.OrderForCreatingResponse;
import com.zenrenix.taxophone.provider.saved_addresses_provider.models.HistoryAddress;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

import io.reactivex.schedulers.Schedulers;

/**
 * After an order is created its addresses are kept in the history (Room table HistoryAddresses).
 */
@RunWith(RobolectricTestRunner.class)
public class SavedAddressesProviderTest {

    @Test
    public void titledAddressesOfACreatedOrderGoToTheHistory() {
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
        List history = (List) provider.loadRecentAddresses().subscribeOn(Schedulers.io()).blockingGet();

        assertSame(response, emitted);
        assertEquals(1, history.size());
        assertEquals("Tverskaya 13", ((HistoryAddress) history.get(0)).getTitle());
    }
}
