/*
 * Assigns a crew to the active order through the set_crew call. A request is built from the order
 * state and access token, serialized to a JSON tree and sent through ApiClient, and the reply is
 * parsed to decide success. assignCrew is the entry point and reports false whenever any step
 * lacks data.
 */
package com.zenrenix.taxophone.provider.order_provider.internal;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zenrenix.taxophone.provider.crews_provider.models.CrewInfo;
import com.zenrenix.taxophone.provider.order_provider.models.change_crew_in_existing_order_models.SetCrewRequest;
import com.zenrenix.taxophone.provider.order_provider.models.change_crew_in_existing_order_models.SetCrewResponse;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.CreatedOrder;

import auth.AuthProvider;
import app.log.AppLogger;
import app.order.OrderController;
import api.ApiClient;

public class CrewAssignmentSender
{

    private JsonObject sendSetCrewRequest(SetCrewRequest setCrewRequest)
    {
        // Gson serializes the request to a string and parses it back, so the API method gets a
        // JsonObject tree.
        String stringJson = new Gson().toJson(setCrewRequest);
        JsonParser jsonParser = new JsonParser();
        JsonObject jsonObject = (JsonObject) jsonParser.parse(stringJson);

        retrofit2.Response<JsonObject> setCrewResponse = ApiClient.getInstance().setCrew(setCrewRequest.authToken, jsonObject);
        // A missing response or body is logged and turned into null, which assignCrew treats as
        // failure.
        if (setCrewResponse != null && setCrewResponse.body() != null)
        {
            return setCrewResponse.body();
        }

        AppLogger.getInstance().debug(CrewAssignmentSender.class, "Не удается выполнить запрос set_crew, response или response.body null");
        return null;
    }

    private SetCrewRequest buildSetCrewRequest()
    {
        SetCrewRequest setCrewRequest = new SetCrewRequest();

        int crewId;
        // With auto search on, crew id 0 is sent and no crew needs to be selected; otherwise a
        // selected crew is required.
        if (OrderController.getInstance().getUncreatedOrder() != null && OrderController.getInstance().getUncreatedOrder().isUseAutoSearch())
        {
            crewId = 0;
        }
        else
        {
            CrewInfo selectedCrew = OrderController.getInstance().getSelectedCrew();
            if (selectedCrew == null)
            {
                return null;
            }
            crewId = selectedCrew.getId();
        }
        setCrewRequest.crewId = crewId;

        // If any required piece is missing (crew, active order or access token), the builder
        // returns null instead of a partial request.
        CreatedOrder activeOrder = OrderController.getInstance().getActiveOrder();
        if (activeOrder == null)
        {
            return null;
        }
        setCrewRequest.orderId = (int) activeOrder.getOrderId();

        if (AuthProvider.getInstance().getAccessToken() == null)
        {
            return null;
        }
        setCrewRequest.authToken = AuthProvider.getInstance().getAccessToken();

        return setCrewRequest;
    }

    private SetCrewResponse parseSetCrewResponse(JsonObject responseJson)
    {
        return new Gson().fromJson(responseJson, SetCrewResponse.class);
    }

    public boolean assignCrew()
    {
        SetCrewRequest setCrewRequest = buildSetCrewRequest();

        if (setCrewRequest != null)
        {
            JsonObject responseJson = sendSetCrewRequest(setCrewRequest);
            // Gson returns null for a null tree, so a failed send ends as false through the null
            // check below.
            SetCrewResponse response = parseSetCrewResponse(responseJson);
            return response != null && response.isCrewSuccessfullyAssignedToOrder();
        }

        AppLogger.getInstance().debug(CrewAssignmentSender.class, "Не удается выполнить запрос set_crew, недостаточно параметров");
        return false;
    }
}
