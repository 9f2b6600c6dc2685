/*
 * Fetches an order's state from the API and parses it into OrderForStateResponse. It is offered as
 * a 10-second polling Flowable or as one-shot Singles. Three private fetchers call
 * performOrderStateRequest with different flag sets, and the fourth uses fetchOrderStateUncached,
 * which sends fixed defaults. The main request reads shared state from OrderController,
 * AuthProvider, OrderStateStorage and GarlaVexManager, and records how long the call took. On
 * success it writes the last crew point's time back to OrderController as the track state, and the
 * next request with includeContext sends that value. Failures are thrown as IOException carrying a
 * server code or a negative sentinel, or as WrongAuthTokenException.
 */
package com.zenrenix.taxophone.provider.order_provider.internal;

import android.text.TextUtils;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.zenrenix.taxophone.provider.crews_provider.models.CrewTracksResponse;
import com.zenrenix.taxophone.provider.crews_provider.models.KeyPoint;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.CreatedOrder;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request.OrderForStateResponse;

import java.io.IOException;
import java.lang.reflect.Modifier;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import api.ApiClient;
import app.order2.OrderStateStorage;
import app.util3.DateUtils2;
import app.tls.WrongAuthTokenException;
import app.garlavex.GarlaVexManager;
import app.log.AppLogger;
import io.reactivex.Flowable;
import io.reactivex.Single;
import app.session2.NetworkStatusHandler;
import app.order.OrderController;
import auth.AuthProvider;

import retrofit2.Response;

public abstract class OrderStateRepository {

    /**
     * This is the polling variant. It sends the saved track state and skips the cache, but does
     * not ask for full details.
     */
    private static OrderForStateResponse fetchOrderState(String orderNumber, Long tickId) throws IOException {
        return performOrderStateRequest(orderNumber, false, true, true);
    }

    /**
     * The numeric id is sent as a string, with no track state and with the cache skipped.
     */
    private static OrderForStateResponse fetchOrderStateById(long orderId) throws IOException {
        return performOrderStateRequest(String.valueOf(orderId), false, false, true);
    }

    /**
     * This is the only variant that asks for full details. It allows the cache and sends no track
     * state.
     */
    private static OrderForStateResponse fetchOrderStateRemote(String orderNumber) throws IOException {
        return performOrderStateRequest(orderNumber, true, false, false);
    }

    /**
     * This variant goes through the uncached path, which ignores the active order and the
     * controller flags.
     */
    private static OrderForStateResponse fetchOrderStateFallback(String orderId) throws IOException {
        return fetchOrderStateUncached(orderId);
    }

    /**
     * These values become the IOException message: -1001 when the access token is missing, and
     * -1000 when the HTTP response cannot be used.
     */
    private static final int HTTP_STATUS_NO_AUTH_DATA = -1001;
    private static final int HTTP_STATUS_RESPONSE_NOT_SUCCESS = -1000;

    private static OrderForStateResponse performOrderStateRequest(
            String orderId, boolean allDetails, boolean includeContext, boolean skipCache) throws IOException {
        // Only a non-empty id with no token fails early. An empty id still goes on to the request,
        // with a null token.
        if (!TextUtils.isEmpty(orderId) && AuthProvider.getInstance().getAccessToken() == null) {
            AppLogger.getInstance().debug(OrderStateRepository.class,
                    "\u041d\u0435 \u0443\u0434\u0430\u0435\u0442\u0441\u044f " +
                            "\u0432\u044b\u043f\u043e\u043b\u043d\u0438\u0442\u044c " +
                            "\u0443\u0434\u0430\u043b\u0435\u043d\u0438\u0435 " +
                            "\u0437\u0430\u043a\u0430\u0437\u0430 \u0438\u0437 " +
                            "\u0438\u0441\u0442\u043e\u0440\u0438\u0438, " +
                            "\u043e\u0442\u0441\u0443\u0442\u0441\u0432\u0443\u044e\u0442 " +
                            "\u043d\u0435\u043e\u0431\u0445\u043e\u0434\u0438\u043c\u044b\u0435 " +
                            "\u043f\u0430\u0440\u0430\u043c\u0435\u0442\u0440\u044b");
            throw new IOException(String.valueOf(HTTP_STATUS_NO_AUTH_DATA));
        } else {
            // The track state is the value that updateLastCrewPoint stored after an earlier
            // successful call. It stays null when includeContext is false.
            String savedUrl = includeContext
                    ? OrderController.getInstance().getTrackState() : null;
            String authKey = AuthProvider.getInstance().getAccessToken();
            // The timing covers only the API call, and the duration is stored on OrderController
            // even when the call later throws on a bad code.
            long startedAt = System.currentTimeMillis();
            boolean isRouteNeeded = OrderController.getInstance().isRouteNeeded();
            CreatedOrder activeOrder = OrderController.getInstance().getActiveOrder();
            boolean orderInQueue;
            // The order counts as in the queue when its state is in_queue, crew_assigned or
            // moving_to_source_address, or when the controller reports the suggested crew as ok.
            // With no active order, or a null state, it is false.
            if (activeOrder != null && activeOrder.getState() != null) {
                orderInQueue = activeOrder.getState().equals("in_queue")
                        || activeOrder.getState().equals("crew_assigned")
                        || activeOrder.getState().equals("moving_to_source_address")
                        || OrderController.getInstance().isSuggestedCrewOk();
            } else {
                orderInQueue = false;
            }
            // When order history is disabled, the request asks to show all.
            boolean showAll = !OrderController.getInstance().isOrderHistoryEnabled();
            Set completionIds = OrderStateStorage.getNeedToShowCompletionOrderIds();
            // Set.toString gives "[1, 2]"; stripping the brackets leaves "1, 2", so the items are
            // separated by comma and space.
            String idsStr = completionIds.toString().replaceAll("[\\[\\]]", "");
            if (!idsStr.isEmpty()) {
                if (idsStr.contains(orderId)) {
                    idsStr = idsStr.replaceAll(idsStr, "");
                }
                // A single leading or trailing comma left in the list is trimmed.
                if (idsStr.startsWith(",")) {
                    idsStr = idsStr.substring(1);
                }
                if (idsStr.endsWith(",")) {
                    idsStr = idsStr.substring(0, idsStr.length() - 1);
                }
            }
            String vtmKey = GarlaVexManager.getInstance().getSelectedVtmKey();
            // This is false when there is no active order. Otherwise it is true if the order can
            // be combined or the client is inside.
            boolean isSingleOrder = activeOrder != null
                    && (activeOrder.isCanBeCombined() || activeOrder.isClientInside());
            // An empty id list is sent as null instead of an empty string.
            Response response = ApiClient.getInstance().fetchOrderState(
                    authKey, orderId, allDetails, savedUrl, isRouteNeeded,
                    orderInQueue, skipCache, showAll,
                    !idsStr.isEmpty() ? idsStr : null, vtmKey, isSingleOrder);
            long elapsed = System.currentTimeMillis() - startedAt;
            OrderController.getInstance().setOrderStateRequestDuration(elapsed);
            // The network status is re-enabled as soon as a usable HTTP response arrives, before
            // the API code is checked.
            if (response != null && response.isSuccessful() && response.body() != null) {
                NetworkStatusHandler.getInstance().scheduleEnable();
                JsonObject root = (JsonObject) response.body();
                // The body must be a JSON object with a numeric code. Code 0 means success, and
                // data then holds the state. Any other code is an error.
                int code = root.get("code").getAsInt();
                if (code == 0) {
                    JsonObject dataObj = root.get("data").getAsJsonObject();
                    // Fields that are final, transient or static are skipped during parsing.
                    OrderForStateResponse result = new GsonBuilder()
                            .excludeFieldsWithModifiers(Modifier.FINAL, Modifier.TRANSIENT, Modifier.STATIC)
                            .create()
                            .fromJson(dataObj, OrderForStateResponse.class);
                    // Besides returning the result, this stores the last crew point's time for the
                    // next polling request.
                    return updateLastCrewPoint(result);
                } else {
                    AppLogger.getInstance().debug(OrderStateRepository.class, String.format(
                            Locale.US, "\u041d\u0435 \u0443\u0434\u0430\u0435\u0442\u0441\u044f " +
                                    "\u0432\u044b\u043f\u043e\u043b\u043d\u0438\u0442\u044c " +
                                    "\u043c\u0435\u0442\u043e\u0434 \u043f\u0440\u043e\u0432\u0435\u0440\u043a\u0438 " +
                                    "\u0441\u0442\u0430\u0442\u0443\u0441\u0430 \u0437\u0430\u043a\u0430\u0437\u0430, " +
                                    "\u043a\u043e\u0434 \u043e\u0448\u0438\u0431\u043a\u0438 %d", code));
                    // Auth-token codes raise WrongAuthTokenException. Every other nonzero code
                    // becomes an IOException carrying that code.
                    if (WrongAuthTokenException.isWrongAuthToken(code)) {
                        throw new WrongAuthTokenException();
                    } else {
                        throw new IOException(String.valueOf(code));
                    }
                }
            } else {
                AppLogger.getInstance().debug(OrderStateRepository.class,
                        "\u041d\u0435 \u0443\u0434\u0430\u0435\u0442\u0441\u044f \u0432\u044b\u043f\u043e\u043b\u043d\u0438\u0442\u044c " +
                                "\u0443\u0434\u0430\u043b\u0435\u043d\u0438\u0435 \u0437\u0430\u043a\u0430\u0437\u0430 \u0438\u0437 " +
                                "\u0438\u0441\u0442\u043e\u0440\u0438\u0438, response " +
                                "\u0438\u043b\u0438 response.body = null");
                // This branch covers a null response, a non-2xx status and a null body.
                throw new IOException(String.valueOf(HTTP_STATUS_RESPONSE_NOT_SUCCESS));
            }
        }
    }

    /**
     * There is no saved track state, every flag is false and no ids or key are sent. No duration
     * is recorded and the track state is not updated.
     */
    private static OrderForStateResponse fetchOrderStateUncached(String orderId) throws IOException {
        String savedUrl = null;
        if (!TextUtils.isEmpty(orderId) && AuthProvider.getInstance().getAccessToken() == null) {
            AppLogger.getInstance().debug(OrderStateRepository.class,
                    "\u041d\u0435 \u0443\u0434\u0430\u0435\u0442\u0441\u044f \u0432\u044b\u043f\u043e\u043b\u043d\u0438\u0442\u044c " +
                            "\u0443\u0434\u0430\u043b\u0435\u043d\u0438\u0435 \u0437\u0430\u043a\u0430\u0437\u0430 \u0438\u0437 " +
                            "\u0438\u0441\u0442\u043e\u0440\u0438\u0438, \u043e\u0442\u0441\u0443\u0442\u0441\u0432\u0443\u044e\u0442 " +
                            "\u043d\u0435\u043e\u0431\u0445\u043e\u0434\u0438\u043c\u044b\u0435 \u043f\u0430\u0440\u0430\u043c\u0435\u0442\u0440\u044b");
            // This IOException has no message, unlike the sentinel codes of the main path.
            throw new IOException();
        } else {
            String authKey = AuthProvider.getInstance().getAccessToken();
            boolean isRouteNeeded = OrderController.getInstance().isRouteNeeded();
            Response response = ApiClient.getInstance().fetchOrderState(
                    authKey, orderId, false, savedUrl, isRouteNeeded,
                    false, false, false, null, null, false);
            if (response != null && response.isSuccessful() && response.body() != null) {
                NetworkStatusHandler.getInstance().scheduleEnable();
                JsonObject root = (JsonObject) response.body();
                int code = root.get("code").getAsInt();
                if (code == 0) {
                    JsonObject dataObj = root.get("data").getAsJsonObject();
                    return new GsonBuilder()
                            .excludeFieldsWithModifiers(Modifier.FINAL, Modifier.TRANSIENT, Modifier.STATIC)
                            .create()
                            .fromJson(dataObj, OrderForStateResponse.class);
                } else {
                    AppLogger.getInstance().debug(OrderStateRepository.class, String.format(
                            Locale.US, "\u041d\u0435 \u0443\u0434\u0430\u0435\u0442\u0441\u044f " +
                                    "\u0432\u044b\u043f\u043e\u043b\u043d\u0438\u0442\u044c " +
                                    "\u043c\u0435\u0442\u043e\u0434 \u043f\u0440\u043e\u0432\u0435\u0440\u043a\u0438 " +
                                    "\u0441\u0442\u0430\u0442\u0443\u0441\u0430 \u0437\u0430\u043a\u0430\u0437\u0430, " +
                                    "\u043a\u043e\u0434 \u043e\u0448\u0438\u0431\u043a\u0438 %d", code));
                    throw new IOException(String.valueOf(code));
                }
            } else {
                AppLogger.getInstance().debug(OrderStateRepository.class,
                        "\u041d\u0435 \u0443\u0434\u0430\u0435\u0442\u0441\u044f " +
                                "\u0432\u044b\u043f\u043e\u043b\u043d\u0438\u0442\u044c " +
                                "\u0443\u0434\u0430\u043b\u0435\u043d\u0438\u0435 \u0437\u0430\u043a\u0430\u0437\u0430 \u0438\u0437 " +
                                "\u0438\u0441\u0442\u043e\u0440\u0438\u0438, response " +
                                "\u0438\u043b\u0438 response.body = null");
                throw new IOException();
            }
        }
    }

    // Polls the active order's state every 10 seconds.
    public static Flowable createOrderStatePolling() {
        // The order id is fixed once, when the Flowable is built, so later ticks keep using it
        // even if the active order changes. With no active order, "0" is sent.
        CreatedOrder activeOrder = OrderController.getInstance().getActiveOrder();
        final String orderId = String.valueOf(activeOrder != null ? activeOrder.getOrderId() : 0L);
        return Flowable.interval(
                0L, 10000L, TimeUnit.MILLISECONDS
        ).map(tick -> fetchOrderState(orderId, tick));
    }

    public static Single getOrderStateById(final long orderId) {
        // fromCallable runs nothing until subscription, and any exception from the request arrives
        // as onError.
        return Single.fromCallable(() -> fetchOrderStateById(orderId));
    }

    public static Single getOrderStateByNumber(final String id) {
        return Single.fromCallable(() -> fetchOrderStateRemote(id));
    }

    public static Single getOrderStateDeferred(final String id) {
        return Single.fromCallable(() -> fetchOrderStateFallback(id));
    }

    /**
     * The state is returned unchanged. The only side effect is storing the last point's time, in
     * compact form, as the controller's track state. This is skipped when there are no tracks, the
     * list is empty or the last point is null.
     */
    private static OrderForStateResponse updateLastCrewPoint(OrderForStateResponse orderState) {
        KeyPoint lastPoint;
        CrewTracksResponse crewTracks = orderState.getCrewTracks();
        if (crewTracks == null) {
            return orderState;
        } else {
            List<KeyPoint> crewKeyPoints = crewTracks.getCrewKeyPoints();
            if (crewKeyPoints != null && !crewKeyPoints.isEmpty() &&
                    (lastPoint = crewKeyPoints.get(crewKeyPoints.size() - 1)) != null) {
                Date pointTime = lastPoint.getTimeInDateFormat();
                String timeString = DateUtils2.formatCompactDateTime(pointTime);
                OrderController.getInstance().setTrackState(timeString);
            }
            return orderState;
        }
    }
}
