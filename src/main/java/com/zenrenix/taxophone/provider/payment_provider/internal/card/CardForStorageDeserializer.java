/*
 * Turns one card object, an "id" plus a nested "attributes" object, into a CardForStorage.
 * CardManager registers it with Gson for both single cards and card lists.
 */
package com.zenrenix.taxophone.provider.payment_provider.internal.card;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.zenrenix.taxophone.provider.payment_provider.models.CardForStorage;

import java.lang.reflect.Type;

class CardForStorageDeserializer implements JsonDeserializer {

    @Override
    public CardForStorage deserialize(final JsonElement json, final Type typeOfT, final JsonDeserializationContext context) {
        CardForStorage card = new CardForStorage();
        JsonObject jsonObject = json.getAsJsonObject(), jsonAttributes;

        // The card id is read from the top level and every other value from the nested
        // "attributes" object. Each required key must be present, because Gson's get returns null
        // for a missing key and the chained getAs call then throws.
        card.setCardId(jsonObject.get("id").getAsString());

        jsonAttributes = jsonObject.get("attributes").getAsJsonObject();

        // Mask characters are rewritten, so "4111XXXXXXXX1111" is stored as "4111********1111".
        card.setNumber(jsonAttributes.get("number").getAsString().replace('X', '*'));
        card.setBrand(jsonAttributes.get("brand").getAsString());
        card.setAuthorized(jsonAttributes.get("authorized").getAsBoolean());
        card.setPaymentSystem(jsonAttributes.get("payment_system").getAsString());
        card.setFamilyAvailable(jsonAttributes.get("family_available").getAsBoolean());

        // These two keys are optional: when absent or JSON null the setter is skipped and the card
        // keeps the value CardForStorage starts with.
        if ((jsonAttributes.get("aggregator_type") != null) && !jsonAttributes.get("aggregator_type").isJsonNull()) {
            card.setAggregatorType(jsonAttributes.get("aggregator_type").getAsString());
        }

        if ((jsonAttributes.get("is_sbp") != null) && !jsonAttributes.get("is_sbp").isJsonNull()) {
            card.setSbp(jsonAttributes.get("is_sbp").getAsBoolean());
        }

        return card;
    }
}
