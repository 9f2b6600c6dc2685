package com.zenrenix.taxophone.provider.special_transport_provider.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonParser;
import com.zenrenix.taxophone.provider.special_transport_provider.models.OrderBundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** One bundle of the order bundles answer, as JaldaToManager.fetchOrderBundles reads it. */
@RunWith(RobolectricTestRunner.class)
public class OrderBundleDeserializerTest {

    @Test
    public void bundleWithoutAStartTimeIsKept() {
        OrderBundle bundle = new OrderBundleDeserializer().deserialize(JsonParser.parseString(
                "{\"id\":5,\"order_bundle_type_id\":2,\"start_time_iso8601\":null,\"duration\":60,"
                        + "\"addresses\":[],\"comment\":\"gate 3\",\"state\":\"new\",\"requirements\":[]}"),
                OrderBundle.class, null);

        assertEquals(5, bundle.getId());
        assertNull(bundle.getStartTime());
        assertEquals("gate 3", bundle.getComment());
        assertEquals(OrderBundle.State.NEW, bundle.getState());
    }

    private static OrderBundle bundle(String json) {
        return new OrderBundleDeserializer().deserialize(JsonParser.parseString(json), OrderBundle.class, null);
    }

    /** A bundle with a null comment or state, or a duration that is no number, becomes null alone. */
    @Test
    public void bundleWithAnUnreadableFieldBecomesNull() {
        String good = "{\"id\":5,\"order_bundle_type_id\":2,\"duration\":60,\"addresses\":[],"
                + "\"comment\":\"gate 3\",\"state\":\"new\",\"requirements\":[]}";

        assertNull(bundle(good.replace("\"gate 3\"", "null")));
        assertNull(bundle(good.replace("\"new\"", "null")));
        assertNull(bundle(good.replace("60", "\"an hour\"")));
        // an address that cannot be read leaves the bundle without addresses
        OrderBundle noAddress = bundle(good.replace("[],\"comment\"",
                "[{\"address\":null,\"lat\":55.7,\"lon\":37.6}],\"comment\""));
        assertEquals(5, noAddress.getId());
        assertTrue(noAddress.getAddresses().isEmpty());
    }

    /** Addresses that are null, no array, or with unreadable coordinates leave the bundle without addresses. */
    @Test
    public void bundleWithUnreadableAddressesIsKept() {
        String good = "{\"id\":5,\"order_bundle_type_id\":2,\"duration\":60,\"addresses\":[],"
                + "\"comment\":\"gate 3\",\"state\":\"new\",\"requirements\":[]}";

        assertTrue(bundle(good.replace("[],\"comment\"", "null,\"comment\"")).getAddresses().isEmpty());
        assertTrue(bundle(good.replace("[],\"comment\"", "\"gate\",\"comment\"")).getAddresses().isEmpty());
        assertTrue(bundle(good.replace("[],\"comment\"",
                "[{\"address\":\"Main st\",\"lat\":[55.7,55.8],\"lon\":37.6}],\"comment\"")).getAddresses().isEmpty());
    }
}
