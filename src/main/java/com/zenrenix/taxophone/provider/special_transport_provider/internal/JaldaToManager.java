/*
 * Runs the special-transport requests that change or list order bundles and their orders, each
 * through the ApiClient singleton. Every method rejects a missing response or body with
 * IOException and then reads the integer "code" of the body, where 0 means success. It maps the
 * body with Gson set to skip final, transient and static fields, using custom deserializers for
 * bundles and history items. Request bodies draw on shared state: the bundle id and selected work
 * type in the JaldaToRepository singleton, and for callDriver the access token from AuthProvider.
 * Creating a bundle serializes a CreateOrderBundleRequest and then appends the selected work
 * type's requirements.
 */
package com.zenrenix.taxophone.provider.special_transport_provider.internal;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.zenrenix.taxophone.provider.order_provider.internal.OrderManager;
import com.zenrenix.taxophone.provider.order_provider.internal.OrderStateRepository;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.UncreatedOrder;
import com.zenrenix.taxophone.provider.special_transport_provider.models.CarsForOrderBundle;
import com.zenrenix.taxophone.provider.special_transport_provider.models.CreateOrderBundleRequest;
import com.zenrenix.taxophone.provider.special_transport_provider.models.CreateOrderBundleResponse;
import com.zenrenix.taxophone.provider.special_transport_provider.models.OrderBundle;
import com.zenrenix.taxophone.provider.special_transport_provider.models.OrderBundlesResponse;
import com.zenrenix.taxophone.provider.special_transport_provider.models.ResponseBase;
import com.zenrenix.taxophone.provider.special_transport_provider.models.JaldaToOrder;
import com.zenrenix.taxophone.provider.special_transport_provider.models.JaldaToOrderResponse;
import com.zenrenix.taxophone.provider.special_transport_provider.models.WorkType;
import com.zenrenix.taxophone.provider.special_transport_provider.models.bundles_history.RenviLorItem;

import auth.AuthProvider;

import java.io.IOException;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

import api.ApiClient;

import app.log.AppLogger;

import app.tls.WrongAuthTokenException;

import retrofit2.Response;

import settings2.JaldaToRepository;

public class JaldaToManager {
    /**
     * Cancels the bundle whose id is stored in JaldaToRepository. It returns false for a
     * nonzero code and throws when no valid id is stored.
     */
    public boolean cancelOrderBundle(String token, String locale) throws IOException {
        // The id comes from JaldaToRepository, and a stored value of 0 or below yields null here,
        // so no request is sent.
        JsonObject bundleIdParams = buildBundleIdParams();

        if (bundleIdParams == null) {
            throw new IllegalStateException("incorrect bundle id");
        }

        Response<JsonObject> response = ApiClient.getInstance().cancelOrderBundle(token, locale, bundleIdParams);

        // Retrofit leaves body() null for a non-2xx response, so this check covers HTTP failure as
        // well as a missing response.
        if (response == null || response.body() == null) {
            throw new IOException("request body = null");
        }

        JsonObject body = response.body();

        int code = body.get("code").getAsInt();

        if (code == 0) {
            GsonBuilder builder = new GsonBuilder();
            Gson gson = builder
                    .excludeFieldsWithModifiers(Modifier.FINAL, Modifier.TRANSIENT, Modifier.STATIC)
                    .create();

            // With code 0 the answer still depends on the result flag ResponseBase reads from the
            // body, so code 0 with an unsuccessful result returns false.
            ResponseBase baseResponse = gson.fromJson(body, ResponseBase.class);

            return baseResponse != null && baseResponse.isResultSuccess();
        }

        return false;
    }


    /**
     * Asks the server to connect the client with the driver of the given order, and returns
     * normally only when the body's code is 0.
     */
    public void callDriver(JaldaToOrder orderBundle) throws IOException {
        String authToken = AuthProvider.getInstance().getAccessToken();
        // The token is read from AuthProvider rather than passed in, and a null or empty token
        // stops before any request.
        if ((authToken == null) || authToken.isEmpty()) {
            AppLogger.getInstance().debug(OrderStateRepository.class,
                    "Не удается выполнить запрос соеденения с водителем, отсутсвуют необходимые параметры");
            throw new IOException();
        }

        JsonObject orderIdParams = buildOrderIdParams(orderBundle.getId());

        if (orderIdParams == null) {
            AppLogger.getInstance().debug(OrderStateRepository.class,
                    "Не удается выполнить запрос соеденения с водителем, response или response.body null");
            throw new IOException();
        }

        // Unlike the other calls, this one sends no locale.
        Response<JsonObject> response = ApiClient.getInstance().connectClientAndDriver(authToken, orderIdParams);

        if (response != null &&
                response.body() != null) {
            JsonObject body = response.body();

            // A nonzero code throws OrderManager.ConnectDriverException. A JsonParseException or
            // IllegalStateException from reading the code is logged, and control then falls to the
            // IOException below.
            try {
                int result = body.get("code").getAsInt();
                if (result != 0) {
                    throw new OrderManager.ConnectDriverException();
                }
                return;
            } catch (JsonParseException | IllegalStateException exception) {
                AppLogger.getInstance().logException(exception);
            }
        }

        throw new IOException();
    }


    /**
     * Requires a non-null order with a non-null current GUID, which goes with the request as a
     * string; buildCreateBundleParams builds the body from the order and the chosen car.
     */
    public CreateOrderBundleResponse createOrderBundle(String authToken, UncreatedOrder order, CarsForOrderBundle car) throws IOException {
        if (order == null) {
            throw new IllegalStateException("uncreated order cannot be null");
        }

        if (order.getCurrentGuid() == null) {
            throw new IllegalStateException("order creation guid cannot be null");
        }

        JsonObject params = buildCreateBundleParams(order, car);

        // Null here means the serialized request could not be parsed back into JSON.
        if (params == null) {
            throw new IllegalStateException("Error creating request params");
        }

        Response<JsonObject> response = ApiClient.getInstance()
                .createOrderBundle(authToken, order.getCurrentGuid().toString(), params);

        if (response == null || response.body() == null) {
            throw new IOException("request body = null");
        }

        JsonObject body = response.body();

        int code = body.get("code").getAsInt();

        if (code == 0) {
            try {
                GsonBuilder builder = new GsonBuilder();
                Gson gson = builder
                        .excludeFieldsWithModifiers(Modifier.FINAL, Modifier.TRANSIENT, Modifier.STATIC)
                        .create();

                return gson.fromJson(body, CreateOrderBundleResponse.class);
            } catch (JsonSyntaxException exception) {
                AppLogger.getInstance().logException(exception);
                throw new IOException("response parsing error");
            }
        } else if (code == 123) {
            throw new IOException("special transport restricted");
        } else if (code == 124) {
            throw new IOException("special transport unavailable");
        } else {
            throw new IOException("unsuccessful request");
        }
    }


    /**
     * Returns the list held by OrderBundlesResponse, with each bundle built by
     * OrderBundleDeserializer.
     */
    public List fetchOrderBundles(String authToken, String locale) throws IOException {
        Response<JsonObject> response = ApiClient.getInstance().fetchOrderBundles(authToken, locale);

        if (response == null || response.body() == null) {
            throw new IOException("request body = null");
        }

        JsonObject body = response.body();

        int code = body.get("code").getAsInt();

        if (code != 0) {
            // Codes that WrongAuthTokenException recognizes raise that exception before the
            // generic failure, so callers can handle them apart from other nonzero codes.
            if (WrongAuthTokenException.isWrongAuthToken(code)) {
                throw new WrongAuthTokenException();
            } else {
                throw new IOException("unsuccessful request");
            }
        }

        try {
            GsonBuilder builder = new GsonBuilder();
            Gson gson = builder
                    .registerTypeAdapter(OrderBundle.class, new OrderBundleDeserializer())
                    .excludeFieldsWithModifiers(Modifier.FINAL, Modifier.TRANSIENT, Modifier.STATIC)
                    .create();

            OrderBundlesResponse fetchBundlesResponse = gson.fromJson(body, OrderBundlesResponse.class);

            if (fetchBundlesResponse != null) {
                return fetchBundlesResponse.getOrderBundles();
            }
        } catch (JsonSyntaxException ex) {
            AppLogger.getInstance().logException(ex);
            // A syntax error is logged and rethrown as IOException, and a null parse result falls
            // through to the IOException after the try.
            throw new IOException("incorrect response");
        }

        throw new IOException("request body = null");
    }


    /**
     * Sends limit with the request and reads the "data.order_bundles" array, mapping each entry
     * with RenviLorItemDeserializer.
     */
    public List fetchRenviLor(int limit, String authToken, String locale) throws IOException {
        Response<JsonObject> response = ApiClient.getInstance().fetchOrderRenviLor(limit, authToken, locale);

        if (response == null || response.body() == null) {
            throw new IOException("request body = null");
        }

        JsonObject body = response.body();

        int code = body.get("code").getAsInt();

        // Here every nonzero code, token codes included, gives the same generic IOException.
        if (code != 0) {
            throw new IOException("unsuccessful request");
        }

        try {
            JsonElement data = body.get("data").getAsJsonObject().get("order_bundles");

            GsonBuilder builder = new GsonBuilder();
            // RenviLorItemDeserializer looks each type id up in JaldaToRepository's filtered work
            // types, so items get a null type unless that list was filled first.
            Gson gson = builder.registerTypeAdapter(RenviLorItem.class, new RenviLorItemDeserializer())
                    .excludeFieldsWithModifiers(Modifier.FINAL, Modifier.TRANSIENT, Modifier.STATIC)
                    .create();

            return gson.fromJson(data.getAsJsonArray(), new TypeToken<ArrayList<RenviLorItem>>() {
            }.getType());

        } catch (JsonSyntaxException ex) {
            // The syntax error is only logged, and then the method ends in the IOException below,
            // whose message matches the missing-body case.
            AppLogger.getInstance().logException(ex);
        }

        throw new IOException("request body = null");
    }


    /**
     * Fetches the orders of one bundle by id and returns the list held by JaldaToOrderResponse;
     * token codes are reported as in fetchOrderBundles.
     */
    public List fetchOrders(long bundleId, String authToken, String locale) throws IOException {
        Response<JsonObject> response = ApiClient.getInstance().fetchOrdersByBundle(bundleId, authToken, locale);

        if (response == null || response.body() == null) {
            throw new IOException("request body = null");
        }

        JsonObject body = response.body();

        int code = body.get("code").getAsInt();

        if (code != 0) {
            if (WrongAuthTokenException.isWrongAuthToken(code)) {
                throw new WrongAuthTokenException();
            } else {
                throw new IOException("unsuccessful request");
            }
        }

        try {
            GsonBuilder builder = new GsonBuilder();
            Gson gson = builder
                    .excludeFieldsWithModifiers(Modifier.FINAL, Modifier.TRANSIENT, Modifier.STATIC)
                    .create();

            JaldaToOrderResponse fetchOrdersResponse = gson.fromJson(body, JaldaToOrderResponse.class);

            if (fetchOrdersResponse != null) {
                return fetchOrdersResponse.getOrders();
            }
        } catch (JsonSyntaxException ex) {
            AppLogger.getInstance().logException(ex);
        }

        throw new IOException("request body = null");
    }


    /**
     * Null when no work type is selected in JaldaToRepository, which leads addRequirements to omit
     * the requirements key.
     */
    private List currentRequirements() {
        WorkType currentType = JaldaToRepository.getInstance().getSelectedWorkType();

        if (currentType == null) {
            return null;
        }

        return currentType.getRequirements();
    }


    /**
     * Adds the requirements array to the given object in place and returns that same object; the
     * cast throws ClassCastException if the element is not a JSON object.
     */
    private JsonObject addRequirements(JsonElement paramsWithoutRequirements) {
        if (paramsWithoutRequirements == null) {
            return null;
        }

        JsonObject params = (JsonObject) paramsWithoutRequirements;
        JsonArray jsonRequirements = toRequirementsArray(currentRequirements());

        // RequirementsSerializer returns null for an empty list or when a requirement has no value
        // type, and the key is then left out entirely.
        if (jsonRequirements != null) {
            params.add("requirements", jsonRequirements);
        }

        return params;
    }


    private JsonArray toRequirementsArray(List requirements) {
        return RequirementsSerializer.serialize(requirements);
    }


    /**
     * For example, a stored id of 42 gives {"order_bundle_id": 42}, while 0 gives null.
     */
    private JsonObject buildBundleIdParams() {
        long bundleId = JaldaToRepository.getInstance().getBundleId();

        if (bundleId <= 0) {
            return null;
        } else {
            JsonObject params = new JsonObject();
            params.addProperty("order_bundle_id", bundleId);

            return params;
        }
    }


    /**
     * Wraps the order id as {"order_id": id}.
     */
    private JsonObject buildOrderIdParams(long orderId) {
        try {
            JsonObject params = new JsonObject();
            params.addProperty("order_id", orderId);

            return params;
        } catch (JsonSyntaxException ex) {
            AppLogger.getInstance().logException(ex);

            return null;
        }

    }


    /**
     * Serializes the request with a default Gson and parses the text back into a JSON tree, so
     * requirements can be added to it as a mutable JsonObject; a parse failure is logged and
     * returns null.
     */
    private JsonObject buildCreateBundleParams(UncreatedOrder order, CarsForOrderBundle car) {
        CreateOrderBundleRequest orderBundleRequest = new CreateOrderBundleRequest(order, car);
        Gson gson = new Gson();

        String json = gson.toJson(orderBundleRequest);

        JsonElement paramsWithoutRequirements;
        try {
            paramsWithoutRequirements = JsonParser.parseString(json);
        } catch (JsonParseException exception) {
            AppLogger.getInstance().logException(exception);
            return null;
        }

        return addRequirements(paramsWithoutRequirements);
    }
}
