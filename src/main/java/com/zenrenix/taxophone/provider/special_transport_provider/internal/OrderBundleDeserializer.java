/*
 * Turns one order-bundle JSON object into an OrderBundle by reading each field by hand, for Gson
 * to call wherever this adapter is registered for OrderBundle. RenviLorItemDeserializer also uses
 * its static helpers for addresses and bundle state. A missing or wrongly typed required field is
 * logged and makes the whole bundle null instead of throwing, so Gson receives null for that
 * element.
 */
package com.zenrenix.taxophone.provider.special_transport_provider.internal;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressAfterCreating;
import com.zenrenix.taxophone.provider.special_transport_provider.models.OrderBundle;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import app.log.AppLogger;

public class OrderBundleDeserializer implements JsonDeserializer {
    /**
     * Keeps only the first address of the array, reading its "address", "lat" and "lon"; a
     * three-address array, for example, gives a one-element list. A read error, such as a
     * non-array value or a missing coordinate, is logged and leaves the list empty, because the
     * address is added only after all three fields are set.
     */
    public static List parseAddresses(JsonElement addresses) {
        List result = new ArrayList();

        try {
            JsonArray addressesArray;
            if ((addresses != null) && ((addressesArray = addresses.getAsJsonArray()) != null)
                    && (addressesArray.size() > 0)) {
                JsonElement jsonFirstAddress = addressesArray.get(0);
                if (jsonFirstAddress != null) {
                    JsonObject jsonAddressObject = jsonFirstAddress.getAsJsonObject();
                    AddressAfterCreating address = new AddressAfterCreating();

                    address.setTmAddress(jsonAddressObject.get("address").getAsString());
                    address.setLatitude(jsonAddressObject.get("lat").getAsDouble());
                    address.setLongitude(jsonAddressObject.get("lon").getAsDouble());

                    result.add(address);
                }
            }
        } catch (JsonParseException | NullPointerException | UnsupportedOperationException | NumberFormatException | IllegalStateException ex) {
            AppLogger.getInstance().logException(ex);
        }

        return result;
    }


    public static OrderBundle.State parseBundleState(JsonElement stateElement) {
        if (stateElement == null) {
            return null;
        }

        // A JSON null state makes getAsString throw UnsupportedOperationException, which
        // deserialize catches.
        String stateStr = stateElement.getAsString();

        if (stateStr == null || stateStr.isEmpty()) {
            return null;
        }

        // Matching is exact and case-sensitive, so any other text, such as "New", gives null.
        switch (stateStr) {
            case "new":
                return OrderBundle.State.NEW;
            case "confirmed":
                return OrderBundle.State.CONFIRMED;
            case "completed":
                return OrderBundle.State.COMPLETED;
        }

        return null;
    }


    @Override
    public OrderBundle deserialize(JsonElement jsonElement, Type type, JsonDeserializationContext jsonDeserializationContext) {
        OrderBundle orderBundle = new OrderBundle();
        JsonObject jsonObject = jsonElement.getAsJsonObject();
        if (jsonObject != null) {
            try {
                // id, order_bundle_type_id, duration and comment are required, while the start
                // time is set only when present and not JSON null.
                orderBundle.setId(jsonObject.get("id").getAsInt());
                orderBundle.setTypeId(jsonObject.get("order_bundle_type_id").getAsInt());

                if (jsonObject.get("start_time_iso8601") != null && !jsonObject.get("start_time_iso8601").isJsonNull()) {
                    orderBundle.setStartTime(jsonObject.get("start_time_iso8601").getAsString());
                }

                orderBundle.setDuration(jsonObject.get("duration").getAsInt());
                orderBundle.setAddresses(parseAddresses(jsonObject.get("addresses")));
                orderBundle.setComment(jsonObject.get("comment").getAsString());
                orderBundle.setState(parseBundleState(jsonObject.get("state")));
                orderBundle.setRequirements(WorkTypeDeserializer.parseRequirements(jsonObject.get("requirements")));
            } catch (JsonParseException | NullPointerException | UnsupportedOperationException | NumberFormatException ex) {
                AppLogger.getInstance().logException(ex);
                // A failed parse discards the partly filled bundle.
                orderBundle = null;
            }
        }

        return orderBundle;
    }
}
