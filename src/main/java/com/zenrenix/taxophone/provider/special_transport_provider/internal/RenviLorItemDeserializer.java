/*
 * Builds one bundle-history item from JSON. It resolves the numeric type id to a WorkType from the
 * filtered list in JaldaToRepository and reuses the address and requirement parsers of the other
 * deserializers. A failed read of a required field is logged and yields null.
 */
package com.zenrenix.taxophone.provider.special_transport_provider.internal;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.zenrenix.taxophone.provider.special_transport_provider.models.WorkType;
import com.zenrenix.taxophone.provider.special_transport_provider.models.bundles_history.RenviLorItem;

import java.lang.reflect.Type;
import java.util.List;

import app.log.AppLogger;

import settings2.JaldaToRepository;

public class RenviLorItemDeserializer implements JsonDeserializer {
    /**
     * Linear search that returns the first matching entry, or null when the list is null, empty or
     * lacks the id; a null type does not fail the item.
     */
    private WorkType findWorkTypeById(int typeId) {
        List workTypes = JaldaToRepository.getInstance().getFilteredWorkTypes();
        if (workTypes == null || workTypes.isEmpty()) {
            return null;
        }

        for (int i = 0; i < workTypes.size(); i++) {
            WorkType workType = (WorkType) workTypes.get(i);

            if ((workType != null) && (workType.getId() == typeId)) {
                return workType;
            }
        }

        return null;
    }

    @Override
    public RenviLorItem deserialize(JsonElement jsonElement, Type type, JsonDeserializationContext jsonDeserializationContext) {
        RenviLorItem result = new RenviLorItem();

        JsonObject orderObject = jsonElement.getAsJsonObject();

        if (orderObject == null) {
            return result;
        }

        try {
            result.setId(orderObject.get("id").getAsLong());
            result.setOrderBundleType(findWorkTypeById(orderObject.get("order_bundle_type_id").getAsInt()));
            // Both times are required here, so a missing or JSON null start or finish time nulls
            // the whole item.
            result.setStartTimeIso8601Str(orderObject.get("start_time_iso8601").getAsString());
            result.setFinishTimeIso8601Str(orderObject.get("finish_time_iso8601").getAsString());
            result.setDuration(orderObject.get("duration").getAsInt());
            result.setComment(orderObject.get("comment").getAsString());
            result.setAddresses(OrderBundleDeserializer.parseAddresses(orderObject.get("addresses")));
            result.setRequirements(WorkTypeDeserializer.parseRequirements(orderObject.get("requirements")));
        } catch (JsonParseException | NullPointerException | UnsupportedOperationException | NumberFormatException ex) {
            AppLogger.getInstance().logException(ex);
            result = null;
        }

        return result;
    }
}
