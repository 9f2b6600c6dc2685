/*
 * Static calls for order feedback: downloading a feedback photo, sending a rating with or without
 * attribute values, and uploading a photo. Each public method reads the access token, builds a
 * JSON body with a private builder where needed and calls ApiClient. A "code" of 0 counts as
 * success. Senders either return true or throw IOException, so callers learn about failure only
 * through the exception.
 */
package com.zenrenix.taxophone.provider.order_provider.internal;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.zenrenix.taxophone.provider.crews_provider.models.CrewInfo;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.CreatedOrder;
import com.zenrenix.taxophone.provider.requirements_provider.models.Requirement;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;

import retrofit2.Response;

import auth.AuthProvider;
import app.log.AppLogger;
import app.order.OrderController;
import api.ApiClient;

/**
 * Методы для работы с отзывами и фотографиями по заказу
 */
public abstract class OrderFeedbackApi
{
    /**
     * Returns the photo string for code 0, or null when the data or photo field is absent or JSON
     * null. A non-zero code raises IOException with the code as its message; the JSON catch below
     * doesn't catch it, so it reaches the caller with the code intact. A parse error or an
     * unsuccessful response ends in an IOException without a message.
     */
    public static String fetchOrderPhoto(long orderId, int photoNumber)
            throws IOException
    {
        String authToken = AuthProvider.getInstance().getAccessToken();

        Response<JsonObject> response = ApiClient.getInstance().fetchFeedbackPhoto(authToken, orderId, photoNumber);

        if (response != null && response.isSuccessful())
        {
            try
            {
                JsonObject responseBody = response.body();
                if (responseBody == null)
                {
                    throw new IOException();
                }
                int code = responseBody.get("code").getAsInt();
                if (code == 0)
                {
                    // getAsJsonObject on a non-object throws IllegalStateException, which the
                    // catch below logs.
                    JsonElement dataElement = responseBody.get("data");
                    if (dataElement != null)
                    {
                        JsonObject data = dataElement.getAsJsonObject();
                        if (data != null)
                        {
                            JsonElement photoElement = data.get("photo");
                            if (photoElement != null && !photoElement.isJsonNull())
                            {
                                return photoElement.getAsString();
                            }
                        }
                    }
                    return null;
                }
                else
                {
                    throw new IOException(String.valueOf(code));
                }
            }
            catch (JsonParseException | IllegalStateException e)
            {
                AppLogger.getInstance().logException(e);
            }
        }
        throw new IOException();
    }

    /**
     * Отправка рейтинга заказа без дополнительной информации
     */
    public static boolean sendRating(int rating, String feedback)
            throws IOException
    {
        String authToken = AuthProvider.getInstance().getAccessToken();
        // The order id and favourite kind come from the active order inside buildRatingBody, not
        // from parameters.
        JsonObject body = buildRatingBody(rating, feedback);

        Response<JsonObject> response = ApiClient.getInstance().sendFeedback(authToken, body);

        if (response != null && response.isSuccessful())
        {
            try
            {
                JsonObject responseBody = response.body();
                if (responseBody == null)
                {
                    throw new IOException();
                }
                // Code 0 is the only success; any other code throws with the code as its message,
                // e.g. code 5 becomes IOException("5").
                int code = responseBody.get("code").getAsInt();
                if (code == 0)
                {
                    return true;
                }
                else
                {
                    throw new IOException(String.valueOf(code));
                }
            }
            catch (JsonParseException | IllegalStateException e)
            {
                AppLogger.getInstance().logException(e);
            }
        }
        throw new IOException();

    }

    /**
     * Отправка рейтинга заказа с дополнительной информацией
     */
    public static boolean sendRatingWithAttributes(List requirementList, int rating, String comment, long orderId, String favoriteKind) throws IOException
    {
        String authToken = AuthProvider.getInstance().getAccessToken();

        // Unlike sendRating, the order id and favourite kind are taken from the arguments.
        JsonObject body = buildRatingWithAttributes(requirementList, rating, comment, orderId, favoriteKind);

        Response<JsonObject> response = ApiClient.getInstance().sendFeedback(authToken, body);

        if (response != null && response.isSuccessful())
        {
            try
            {
                JsonObject responseBody = response.body();
                if (responseBody == null)
                {
                    throw new IOException();
                }
                int code = responseBody.get("code").getAsInt();

                if (code == 0)
                {
                    return true;
                }
                else
                {
                    throw new IOException(String.valueOf(code));
                }
            }
            catch (JsonParseException | IllegalStateException e)
            {
                AppLogger.getInstance().logException(e);
            }
        }
        throw new IOException();
    }

    /**
     * Отправка фотографии
     */
    public static boolean sendPhoto(int number, String photoBase64, long orderId)
            throws IOException
    {
        String authToken = AuthProvider.getInstance().getAccessToken();
        // buildPhotoBody puts the number, order_id and base64 photo string into the body
        // unchanged.
        JsonObject body = buildPhotoBody(number, photoBase64, orderId);

        Response<JsonObject> response = ApiClient.getInstance().sendFeedbackPhoto(authToken, body);

        if (response != null && response.isSuccessful())
        {
            try
            {
                JsonObject responseBody = response.body();
                if (responseBody == null)
                {
                    throw new IOException();
                }
                int code = responseBody.get("code").getAsInt();

                if (code == 0)
                {
                    return true;
                }
                else
                {
                    throw new IOException(String.valueOf(code));
                }
            }
            catch (JsonParseException | IllegalStateException e)
            {
                AppLogger.getInstance().logException(e);
            }
        }
        // The final exception message carries the photo number, e.g. "photo index 2" for number 2,
        // which tells failed uploads apart.
        throw new IOException(String.format("photo index %d", number));
    }

    // region BodyBuilders
    private static JsonObject buildRatingBody(int rating, String feedback)
    {
        JsonObject body = new JsonObject();
        body.addProperty("rating", rating);

        CreatedOrder currentOrder = OrderController.getInstance().getActiveOrder();
        // Without an active order, order_id is 0 and favourite_kind is read from a newly built
        // CrewInfo. "usual" is used only when the active order has no assigned crew.
        body.addProperty("order_id", currentOrder != null ? currentOrder.getOrderId() : 0L);
        body.addProperty("text", feedback);
        CrewInfo crewInfo = currentOrder != null ? currentOrder.getAssignedCrew() : new CrewInfo();
        body.addProperty("favourite_kind", crewInfo != null ? crewInfo.getFavoriteKind() : "usual");

        return body;
    }

    private static JsonObject buildRatingWithAttributes(List requirementList, int rating, String comment, long orderId, String favoriteKind)
    {
        JsonObject body = new JsonObject();
        body.addProperty("rating", rating);
        body.addProperty("order_id", orderId);
        body.addProperty("text", comment);
        body.addProperty("favourite_kind", favoriteKind);

        // attribute_values is added only for a non-null list; when buildAttributeValues returns
        // null, JsonObject.add stores a JSON null.
        if (requirementList != null)
        {
            JsonArray attributeValues = buildAttributeValues(requirementList);
            body.add("attribute_values", attributeValues);
        }

        return body;
    }

    private static JsonObject buildPhotoBody(int number, String base64, long orderId)
    {
        JsonObject body = new JsonObject();
        body.addProperty("number", number);
        body.addProperty("order_id", orderId);
        body.addProperty("photo", base64);

        return body;
    }

    // Формируем json, соответствующий списку выбранных требований
    private static JsonArray buildAttributeValues(List requirement)
    {
        // Builds an array with one entry per requirement that has a logical value and is selected
        // in feedback, skipping null entries; since only selected requirements pass, bool_value is
        // always true. For example, a null entry, requirement 5 (logical, selected) and
        // requirement 6 (logical, unselected) give [{"id":5,"bool_value":true}]. A list with no
        // matches returns null instead of an empty array.
        if (requirement == null || requirement.isEmpty())
        {
            return null;
        }
        JsonArray attributeValues = new JsonArray();
        Requirement next;
        Iterator<Requirement> requirementIterator = requirement.iterator();

        while (requirementIterator.hasNext())
        {
            next = requirementIterator.next();
            if (next == null)
            {
                continue;
            }
            Requirement.Value value;
            if ((value = next.getValue()) != null && value.isLogicalValue() && next.isSelectedFeedback())
            {
                JsonObject objectRequirement = new JsonObject();
                objectRequirement.addProperty("id", next.getRequirementId());
                objectRequirement.addProperty("bool_value", next.isSelectedFeedback());

                attributeValues.add(objectRequirement);
            }
        }
        return attributeValues.isEmpty() ? null : attributeValues;
    }
    // endregion
}
