/*
 * Makes two blocking ApiClient calls, one for the cancel penalty sum and one for the cancel reason
 * list, and unpacks each JSON envelope. Both expect an integer code and, when it is 0, a data
 * object. A null response, a failed HTTP status, an empty body or a nonzero code all throw the
 * same message-less IOException built at the start.
 */
package com.zenrenix.taxophone.provider.order_canceling_provider.internal;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.zenrenix.taxophone.provider.order_canceling_provider.models.OrderCancelReason;

import java.io.IOException;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import api.ApiClient;

import retrofit2.Response;

public abstract class CancelReasonsLoader
{
    public static double getCancelOrderPenaltySum(String authToken, String orderId, String crewId) throws IOException
    {
        IOException ioException = new IOException();

        Response<JsonObject> response = ApiClient.getInstance().checkCancelOrderPenalty(authToken, orderId, crewId);

        if (response == null || !response.isSuccessful())
            throw ioException;

        double summa;
        JsonObject json = response.body();

        if (json == null)
        {
            throw ioException;
        }

        int code = json.get("code").getAsInt();

        if (code == 0)
        {
            // A missing member makes JsonObject.get return null, so that case surfaces as
            // NullPointerException rather than IOException.
            summa = json.get("data").getAsJsonObject().get("cancel_order_penalty_sum").getAsDouble();
        }
        else
        {
            throw ioException;
        }

        return summa;
    }

    public static List<OrderCancelReason> getCancelReasons(String authToken) throws IOException
    {
        IOException ioException = new IOException();

        Response<JsonObject> response = ApiClient.getInstance().fetchOrderCancelReasons(authToken);

        if (response == null || !response.isSuccessful())
            throw ioException;

        List<OrderCancelReason> reasons;
        JsonObject json = response.body();

        if (json == null)
        {
            throw ioException;
        }

        int code = json.get("code").getAsInt();

        if (code == 0)
        {
            JsonArray jsonDataArray = json.get("data").getAsJsonObject().get("order_cancel_reasons").getAsJsonArray();

            // Besides static and transient fields, final fields of OrderCancelReason are also left
            // unset. The anonymous TypeToken keeps the element type, so the array becomes
            // ArrayList<OrderCancelReason>.
            Gson gson = new GsonBuilder().excludeFieldsWithModifiers(Modifier.FINAL, Modifier.TRANSIENT, Modifier.STATIC).create();

            Type listType = new TypeToken<ArrayList<OrderCancelReason>>(){}.getType();

            reasons =
                gson.fromJson(jsonDataArray, listType);
        }
        else
        {
            throw ioException;
        }

        return reasons;
    }
}
