/*
 * Checks what CreateOrderBundleRequest contains when it is serialised with Gson, for a bundle
 * holding one crew type that the user added with no particular car. The bundle comes from an empty
 * answer. The request is built from a blank UncreatedOrder and that bundle, and its vehicles array
 * is inspected.
 */
package com.zenrenix.taxophone.provider.special_transport_provider.models;

import static org.junit.Assert.assertEquals;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.UncreatedOrder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The request that creates a special-transport bundle, as the bundle menu sends it.
 */
@RunWith(RobolectricTestRunner.class)
public class CreateOrderBundleRequestTest {

    /**
     * A crew type added to the bundle by the user (no particular car chosen) goes into the
     * request's vehicles with its group and no crew.
     */
    @Test
    public void anAddedCrewTypeWithoutACrewIsRequested() {
        // A bundle built from an empty answer, so the one transport item added below is its only
        // item.
        CarsForOrderBundle bundle = new CarsForOrderBundle(new CarsForOrderBundleResponse());
        bundle.getTransportItems().add(new TransportItem(new Gson().fromJson("{\"id\":3,\"name\":\"Bus\"}", CrewType.class)));

        // Serialising with toJsonTree shows the field names and values that Gson would send.
        JsonObject request = new Gson().toJsonTree(new CreateOrderBundleRequest(new UncreatedOrder(), bundle)).getAsJsonObject();

        assertEquals(1, request.getAsJsonArray("vehicles").size());
        JsonObject vehicle = request.getAsJsonArray("vehicles").get(0).getAsJsonObject();
        assertEquals(3, vehicle.get("crew_group_id").getAsInt());
        // The car, driver and crew ids come out as 0 because the item has only a group.
        assertEquals(0, vehicle.get("car_id").getAsLong());
        assertEquals(0, vehicle.get("driver_id").getAsInt());
        assertEquals(0, vehicle.get("crew_id").getAsInt());
    }
}
