/*
 * Checks that ExistingOrderProvider.fetchOrders drops a cancelled order that has a finish time and
 * no bill, rather than returning it. A Robolectric shadow replaces ApiClient.fetchExistingOrders
 * and returns the JSON held in a static field. The test sets an auth token and a selected company
 * inside GarlaVexManager, sets that reply and polls. Before and after each test the ApiClient
 * singleton is reset, and after each test the company group is cleared, so that no state carries
 * into other test classes.
 */
package com.zenrenix.taxophone.provider.order_provider.internal;

import static org.junit.Assert.assertTrue;

import com.google.gson.JsonParser;
import com.zenrenix.taxophone.provider.vtm_group_provider.models.GarlaVexInfo;
import com.zenrenix.taxophone.provider.vtm_group_provider.models.VtmInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import api.ApiClient;
import app.auth.AuthStorage;
import app.garlavex.GarlaVexManager;
import retrofit2.Response;

/**
 * The poll of the client's existing orders, with the server's answer given in the place of the
 * request (ApiClient.fetchExistingOrders, which stops at native-lib here).
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "api", shadows = ExistingOrderProviderTest.OrdersReply.class)
public class ExistingOrderProviderTest {

    /**
     * The config lists this class as a shadow and adds "api" to instrumentedPackages; Robolectric
     * only applies shadows to classes it instruments, so ApiClient must be in that package list.
     */
    @Implements(ApiClient.class)
    public static class OrdersReply {
        /**
         * Static so that a test can set the reply before the provider builds its client; it must
         * be set before fetchOrders, or parseString receives null.
         */
        static String reply;

        @Implementation
        protected Response fetchExistingOrders(String sessionId, boolean includePosition, String pagingMode, String lang) {
            // All parameters are ignored, and every call succeeds with the same parsed body.
            return Response.success(JsonParser.parseString(reply).getAsJsonObject());
        }
    }

    /**
     * The ApiClient singleton keeps the shadow it was built with, so the test builds its own and
     * leaves none behind for the test classes that give other replies.
     */
    @Before
    @After
    public void forgetTheClient() {
        // Writes null into ApiClient's static "instance" field so that the next getInstance call
        // builds a fresh client.
        ReflectionHelpers.setStaticField(ApiClient.class, "instance", null);
    }

    @After
    public void forgetTheCompany() {
        // Clears the group set through reflection below, because GarlaVexManager is a singleton
        // that outlives this test.
        ReflectionHelpers.setField(GarlaVexManager.getInstance(), "groupInfo", null);
    }

    /** A cancelled order comes back with its finish time and no bill: it is cleared, and the poll goes on. */
    @Test
    public void aCancelledOrderWithoutABillIsFinishedLocally() throws Exception {
        // Without a token and a selected company the poll would not have a session or a company to
        // ask for.
        AuthStorage.setAuthToken("token");
        VtmInfo company = new VtmInfo("vtm-1");
        company.setSelected(true);
        GarlaVexInfo group = new GarlaVexInfo();
        group.setVtmList(new ArrayList<>(java.util.Collections.singletonList(company)));
        // groupInfo is written directly, skipping whatever normally loads it.
        ReflectionHelpers.setField(GarlaVexManager.getInstance(), "groupInfo", group);
        // A single order in state "aborted" with a finish time and no bill fields.
        OrdersReply.reply = "{\"code\":0,\"data\":{\"orders\":[{\"order_id\":77,\"state\":\"aborted\","
                + "\"is_taxophone_order\":true,\"finish_time_iso8601\":\"2025-03-01T12:30:00+03:00\"}]}}";

        // An empty string is the argument here; the result is checked only for emptiness.
        List orders = new ExistingOrderProvider().fetchOrders("");

        assertTrue(orders.isEmpty());
    }
}
