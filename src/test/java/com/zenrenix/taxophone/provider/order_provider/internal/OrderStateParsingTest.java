/*
 * Checks how an order-state "data" object becomes a CreatedOrder. The helper deserialises the JSON
 * into OrderForStateResponse with Gson and wraps it in CreatedOrder, the same way the class
 * comment says OrderStateRepository does. The tests then read the order's state, crew, ownership
 * and auction flags. Only fields present in the JSON are set; the rest keep Gson's defaults.
 */
package com.zenrenix.taxophone.provider.order_provider.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonParser;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.CreatedOrder;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request.OrderForStateResponse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The "data" of the order state answer, read the way OrderStateRepository reads it, becomes the
 * app's order.
 */
@RunWith(RobolectricTestRunner.class)
public class OrderStateParsingTest {

    /**
     * Builds a CreatedOrder from the text of one state answer's data object.
     */
    private static CreatedOrder order(String data) {
        // 16, 128 and 8 are java.lang.reflect.Modifier.FINAL, TRANSIENT and STATIC, so Gson skips
        // fields with any of these modifiers, as PreliminaryCostParsingTest does by name.
        OrderForStateResponse state = new GsonBuilder()
                .excludeFieldsWithModifiers(16, 128, 8)
                .create()
                .fromJson(JsonParser.parseString(data).getAsJsonObject(), OrderForStateResponse.class);
        return new CreatedOrder(state);
    }

    @Test
    public void anAssignedCrewAndTheStateComeWithTheOrder() {
        // A crew_info block and the ownership value "family_member" alongside state client_inside.
        CreatedOrder order = order("{\"order_id\":77,\"state\":\"client_inside\",\"order_ownership\":\"family_member\","
                + "\"crew_info\":{\"crew_id\":12,\"lat\":55.75,\"lon\":37.61,\"car_number\":\"A123BC\"}}");

        assertEquals(77, order.getOrderId());
        assertTrue(order.isClientInside());
        assertTrue(order.isCrewAssigned());
        assertEquals(12, order.getCrew().getId());
        assertTrue(order.isFamilyMemberOrder());
        assertFalse(order.isNormalOrder());
        // isOrderOwner is true here even though isNormalOrder is false and the ownership is
        // family_member.
        assertTrue(order.isOrderOwner());
    }

    @Test
    public void anAuctionLastsOnlyWhileTheOrderIsNew() {
        // State "new" with is_auction true counts as auction mode.
        assertTrue(order("{\"order_id\":5,\"state\":\"new\",\"is_auction\":true}").isInAuctionMode());
        // The same flag under crew_assigned no longer counts; with only employee_id and no
        // crew_info, the order reports no crew, no ownership, and an ordinary ownership.
        CreatedOrder assigned = order("{\"order_id\":5,\"state\":\"crew_assigned\",\"is_auction\":true,\"employee_id\":3}");
        assertFalse(assigned.isInAuctionMode());
        assertFalse(assigned.isCrewAssigned());
        assertFalse(assigned.isOrderOwner());
        assertTrue(assigned.isNormalOrder());
    }
}
