/*
 * Wraps a generated HTTP service in blocking helpers, one per endpoint, reached through one lazily
 * created shared instance. Each request method gets a fixed request descriptor from the
 * params-keeper class and builds a fresh Retrofit Call from the injected service (or, for two
 * update methods, from updateService). It runs that call synchronously on the calling thread, logs
 * the response under one tag and in most methods reports it to the network status handler.
 * Transport failures and unchecked exceptions are logged, usually reported as connection errors,
 * and turned into a null return, while HTTP error statuses come back as ordinary responses. The
 * two injected service fields must be filled before any request method runs.
 */
package api;

import com.google.gson.JsonObject;
import com.zenrenix.taxophone.TaxophoneApplication;
import com.zenrenix.taxophone.api.zenrenix.TaxophoneApiService;
import com.zenrenix.taxophone.api.zenrenix.helpers.TaxophoneApiParamsKeeper;

import java.io.IOException;

import app.log.AppLogger;
import app.search2.AddressSearchManager;
import app.session2.NetworkStatusHandler;
import app.startup.SessionDataLoader;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Keeps no per-request state in fields: each method builds, runs and drops its own Call, so
 * nothing from one invocation is carried into the next through this object.
 */
public class ApiClient {
    /**
     * Primary service used by all request methods except updateClientInfo and updateOrder. It is
     * package-private with no initializer, so it stays null until the inject call reached from the
     * constructor assigns it. A request method reached before that would throw a
     * NullPointerException before its try block, so the exception would reach the caller instead
     * of becoming a null return.
     */
    TaxophoneApiService service;
    /**
     * Second service, used only by updateClientInfo and updateOrder. It is filled by the same
     * inject call as service; what it is bound to is decided by how the injector builds it, not
     * here.
     */
    TaxophoneApiService updateService;

    //Singleton
    private ApiClient() {
        // Field injection runs inside the constructor, so getInstance never hands out an object
        // whose service fields have not yet been offered to the injector.
        registerForEvents();
    }

    /**
     * Creates the instance on first use with double-checked locking. The unsynchronized null test
     * keeps later calls off the lock, and the second test inside the lock stops two threads that
     * both saw null from each constructing and injecting a separate client.
     */
    public static ApiClient getInstance() {
        if (instance == null) {
            synchronized (ApiClient.class) {
                if (instance == null) {
                    instance = new ApiClient();
                }
            }
        }

        // After the first construction completes this returns the same object every time; if the
        // constructor throws, instance is never assigned and the next call tries again.
        return instance;
    }


    /**
     * Asks the application's injector for its API-service component and lets it fill this object's
     * injectable fields. It relies on the application object and its injector being available when
     * the first getInstance call happens.
     */
    private void registerForEvents() {
        TaxophoneApplication.getApplication().injector.getApiService().inject(this);
    }

    /**
     * Written only inside the class lock in getInstance, and read without the lock on the fast
     * path.
     */
    private static ApiClient instance;

    /**
     * Shows the pattern repeated by the request methods below: build a new Call, execute it on the
     * current thread, then log and report the outcome. A Retrofit Call can be executed only once,
     * which is why each invocation builds its own instead of reusing one.
     */
    public Response fetchClientInfo(String authToken) {
        Response<JsonObject> response = null;
        // The params-keeper call and the service call sit outside the try, so an exception thrown
        // while building the request reaches the caller instead of becoming a null return.
        Call<JsonObject> call = service.getClientInfo(TaxophoneApiParamsKeeper.getClientInfoRequest(), authToken);
        try {
            // Blocks until the server answers or the transport fails. A non-2xx status still
            // returns normally here, with a null body and the payload in errorBody, so callers
            // must check isSuccessful rather than only test for null.
            response = call.execute();
            // Every request method logs under this same fixed tag, so all traffic from this class
            // can be filtered together.
            AppLogger.getInstance().logResponse(response, "taxophone_api");
            // Only responses reach onResponse, so the status handler sees HTTP errors as server
            // replies rather than as lost connectivity.
            NetworkStatusHandler.getInstance().onResponse(response);
        } catch (IOException | RuntimeException e) {
            // IOException covers transport failures and cancellation; RuntimeException covers
            // unchecked failures during execution or response conversion. Both are logged before
            // the handler is told.
            AppLogger.getInstance().logException(e);
            NetworkStatusHandler.getInstance().onConnectionError(e);
            // Null here means no response object exists at all; the caller cannot tell which
            // exception occurred, and only the log records that.
            return null;
        }
        return response;
    }

    /**
     * Follows the same blocking flow as fetchClientInfo, but the network status handler hears of
     * neither the response nor a failure, so a failure here shows only in the log and as a null
     * return.
     */
    public Response fetchClientPromoCodes(String authToken, int clientId) {
        Response<JsonObject> response = null;
        // clientId is a primitive int passed as given: it is always sent, and nothing here checks
        // that it is positive or belongs to the authToken's client.
        Call<JsonObject> call = service.getClientPromoCodes(TaxophoneApiParamsKeeper.getClientPromoCodesRequest(), authToken, clientId);
        try {
            response = call.execute();
            AppLogger.getInstance().logResponse(response, "taxophone_api");
        } catch (IOException | RuntimeException e) {
            AppLogger.getInstance().logException(e);
            return null;
        }
        return response;
    }

    /**
     * Takes no auth token, so the request descriptor alone identifies the call. Its outcome is
     * reported to the status handler like the authenticated reads.
     */
    public Response fetchCrewGroups() {
        Response<JsonObject> response = null;
        Call<JsonObject> call = service.getCrewGroups(TaxophoneApiParamsKeeper.getCrewGroupsRequest());
        try {
            response = call.execute();
            AppLogger.getInstance().logResponse(response, "taxophone_api");
            NetworkStatusHandler.getInstance().onResponse(response);
        } catch (IOException | RuntimeException e) {
            AppLogger.getInstance().logException(e);
            NetworkStatusHandler.getInstance().onConnectionError(e);
            return null;
        }
        return response;
    }

    /**
     * width and height are handed through unchecked, so zero or negative sizes reach the server as
     * given and any rejection comes back as an error response rather than a null.
     */
    public Response fetchCrewPhoto(String authToken, String crewId, int width, int height) {
        Response<JsonObject> response = null;
        Call<JsonObject> call = service.getCrewPhoto(TaxophoneApiParamsKeeper.getCarPhotoRequest(), authToken, crewId, width, height);
        try {
            response = call.execute();
            AppLogger.getInstance().logResponse(response, "taxophone_api");
            NetworkStatusHandler.getInstance().onResponse(response);
        } catch (IOException | RuntimeException e) {
            AppLogger.getInstance().logException(e);
            NetworkStatusHandler.getInstance().onConnectionError(e);
            return null;
        }
        return response;
    }

    /**
     * Only the auth token varies per call; both the response and any failure go to the status
     * handler.
     */
    public Response fetchCrewsCoords(String authToken) {
        Response<JsonObject> response = null;
        Call<JsonObject> call = service.getCrewsCoords(TaxophoneApiParamsKeeper.getCrewsCoordsRequest(), authToken);
        try {
            response = call.execute();
            AppLogger.getInstance().logResponse(response, "taxophone_api");
            NetworkStatusHandler.getInstance().onResponse(response);
        } catch (IOException | RuntimeException e) {
            AppLogger.getInstance().logException(e);
            NetworkStatusHandler.getInstance().onConnectionError(e);
            return null;
        }
        return response;
    }

    /**
     * Boxed parameters such as radius, lat and maxCrewsCount may be passed as null. They are handed to
     * the service unchanged.
     */
    public Response fetchCrewsTracks(
            String vtmKey, String authToken, String time, Double radius, Double lon,
            Double lat, String crewIds, String crewGroupId, boolean needCrewsOnOrder, boolean needCrewsOnBreak, Integer maxCrewsCount) {
        // The two boolean flags are primitives and always sent, unlike the boxed filters. vtmKey
        // precedes authToken in the service call, the same order as in this method's signature.
        Response<JsonObject> response = null;
        Call<JsonObject> call = service.getCrewsTracks(TaxophoneApiParamsKeeper.getCrewsTracksRequest(), vtmKey,
                authToken, time, radius, lon, lat, crewIds, crewGroupId, needCrewsOnOrder, needCrewsOnBreak, maxCrewsCount);
        try {
            response = call.execute();
            AppLogger.getInstance().logResponse(response, "taxophone_api");
            NetworkStatusHandler.getInstance().onResponse(response);
        } catch (IOException | RuntimeException e) {
            AppLogger.getInstance().logException(e);
            NetworkStatusHandler.getInstance().onConnectionError(e);
            return null;
        }
        return response;
    }

    /**
     * Needs no auth token and uses the options request descriptor; the raw response is returned
     * without reading any customization values from it.
     */
    public Response fetchCustomization() {
        Response<JsonObject> response = null;
        Call<JsonObject> call = service.getCustomization(TaxophoneApiParamsKeeper.getOptionsRequest());
        try {
            response = call.execute();
            AppLogger.getInstance().logResponse(response, "taxophone_api");
            NetworkStatusHandler.getInstance().onResponse(response);
        } catch (IOException | RuntimeException e) {
            AppLogger.getInstance().logException(e);
            NetworkStatusHandler.getInstance().onConnectionError(e);
            return null;
        }
        return response;
    }

    /**
     * Mirrors fetchCarPhoto with a driver id. As there, width and height are not range-checked,
     * and a rejected size comes back as an HTTP error response.
     */
    public Response fetchDriverPhoto(String authToken, String driverId, int width, int height) {
        Response<JsonObject> response = null;
        Call<JsonObject> call = service.getDriverPhoto(TaxophoneApiParamsKeeper.getDriverPhotoRequest(), authToken, driverId, width, height);

        try {
            response = call.execute();
            AppLogger.getInstance().logResponse(response, "taxophone_api");
            NetworkStatusHandler.getInstance().onResponse(response);
        } catch (IOException | RuntimeException e) {
            AppLogger.getInstance().logException(e);
            NetworkStatusHandler.getInstance().onConnectionError(e);
            return null;
        }
        return response;
    }

    /**
     * orderIds is a single String, so several ids must already be joined into one value by the
     * caller; this method does no splitting or validation.
     */
    public Response fetchExistingOrders(String authToken, boolean includePosition, String orderIds, String vtmKey) {
        Response<JsonObject> response = null;
        Call<JsonObject> call = service.getExistingOrders(TaxophoneApiParamsKeeper.getMyOrdersRequest(), authToken, includePosition, orderIds, vtmKey, includePosition);

        try {
            response = call.execute();
            AppLogger.getInstance().logResponse(response, "taxophone_api");
            NetworkStatusHandler.getInstance().onResponse(response);
        } catch (IOException | RuntimeException e) {
            AppLogger.getInstance().logException(e);
            NetworkStatusHandler.getInstance().onConnectionError(e);
            return null;
        }
        return response;
    }

    /**
     * orderId is a primitive long and goes first in the service call, ahead of authToken, matching
     * this method's own order.
     */
    public Response fetchFactOrderRoute(long orderId, String authToken, String vtmKey) {
        Response<JsonObject> response = null;
        Call<JsonObject> call = service.getFactOrderRoute(
                TaxophoneApiParamsKeeper.getFactOrderRouteRequest(), orderId, authToken, vtmKey);

        try {
            response = call.execute();
            AppLogger.getInstance().logResponse(response, "taxophone_api");
            NetworkStatusHandler.getInstance().onResponse(response);
        } catch (IOException | RuntimeException e) {
            AppLogger.getInstance().logException(e);
            NetworkStatusHandler.getInstance().onConnectionError(e);
            return null;
        }
        return response;
    }

    /**
     * newsIds is one string passed ahead of authToken. An empty or null value is handed to the
     * service unchanged, and how it is encoded is left to the service definition.
     */
    public Response fetchNews(String newsIds, String authToken) {
        Response<JsonObject> response = null;
        Call<JsonObject> call = service.getNews(TaxophoneApiParamsKeeper.getNewsRequest(), newsIds, authToken);

        try {
            response = call.execute();
            AppLogger.getInstance().logResponse(response, "taxophone_api");
            NetworkStatusHandler.getInstance().onResponse(response);
        } catch (IOException | RuntimeException e) {
            AppLogger.getInstance().logException(e);
            NetworkStatusHandler.getInstance().onConnectionError(e);
            return null;
        }
        return response;
    }

    /**
     * Sends only the auth token. The returned body is not inspected, so any comparison with a
     * stored version is left to the caller.
     */
    public Response fetchNewsVersion(String authToken) {
        Response<JsonObject> response = null;
        Call<JsonObject> call = service.getNewsVersion(TaxophoneApiParamsKeeper.getNewsVersionRequest(), authToken);

        try {
            response = call.execute();
            AppLogger.getInstance().logResponse(response, "taxophone_api");
            NetworkStatusHandler.getInstance().onResponse(response);
        } catch (IOException | RuntimeException e) {
            AppLogger.getInstance().logException(e);
            NetworkStatusHandler.getInstance().onConnectionError(e);
            return null;
        }
        return response;
    }

    /**
     * Sends a caller-built JsonObject body without validation. It is serialized during execute, so
     * the object must be complete before this method is called.
     */
    public Response fetchOptimalCrews(String authToken, JsonObject body) {
        Response<JsonObject> response = null;
        Call<JsonObject> call = service.getOptimalCrews(TaxophoneApiParamsKeeper.getOptimalCrewsRequest(), authToken, body);

        try {
            response = call.execute();
            AppLogger.getInstance().logResponse(response, "taxophone_api");
            NetworkStatusHandler.getInstance().onResponse(response);
        } catch (IOException | RuntimeException e) {
            AppLogger.getInstance().logException(e);
            NetworkStatusHandler.getInstance().onConnectionError(e);
            return null;
        }
        return response;
    }

    /**
     * Needs both authToken and vtmKey, passed in that order; neither is checked for null or empty
     * before the call is built.
     */
    public Response fetchOrderBundles(String authToken, String vtmKey) {
        Response<JsonObject> response = null;
        Call<JsonObject> call = service.getOrderBundles(TaxophoneApiParamsKeeper.getOrderBundlesRequest(), authToken, vtmKey);

        try {
            response = call.execute();
            AppLogger.getInstance().logResponse(response, "taxophone_api");
            NetworkStatusHandler.getInstance().onResponse(response);
        } catch (IOException | RuntimeException e) {
            AppLogger.getInstance().logException(e);
            NetworkStatusHandler.getInstance().onConnectionError(e);
            return null;
        }
        return response;
    }

    /**
     * orderBundlesCount is a primitive int that goes first in the service call; zero or negative
     * values are not rejected here.
     */
    public Response fetchOrderRenviLor(int orderBundlesCount, String authToken, String vtmKey) {
        Response<JsonObject> response = null;
        Call<JsonObject> call = service.getOrderRenviLor(TaxophoneApiParamsKeeper.getOrderRenviLorRequest(), orderBundlesCount, authToken, vtmKey);

        try {
            response = call.execute();
            AppLogger.getInstance().logResponse(response, "taxophone_api");
            NetworkStatusHandler.getInstance().onResponse(response);
        } catch (IOException | RuntimeException e) {
            AppLogger.getInstance().logException(e);
            NetworkStatusHandler.getInstance().onConnectionError(e);
            return null;
        }
        return response;
    }

    /**
     * A token-only read; the response and any failure are reported to the status handler, as in
     * most methods here.
     */
    public Response fetchOrderCancelReasons(String authToken) {
        Response<JsonObject> response = null;
        Call<JsonObject> call = service.getOrderCancelReasons(TaxophoneApiParamsKeeper.getOrderCancelReasonsRequest(), authToken);

        try {
            response = call.execute();
            AppLogger.getInstance().logResponse(response, "taxophone_api");
            NetworkStatusHandler.getInstance().onResponse(response);
        } catch (IOException | RuntimeException e) {
            AppLogger.getInstance().logException(e);
            NetworkStatusHandler.getInstance().onConnectionError(e);
            return null;
        }
        return response;
    }

    /**
     * Bypasses the status handler: both the response and any failure are only logged. orderId is a
     * String here, unlike the long used by fetchFactOrderRoute.
     */
    public Response fetchOrderFrameUrl(String orderId, String authToken, String groupKey) {
        Response<JsonObject> response = null;
        Call<JsonObject> call = service.getOrderFrameUrl(TaxophoneApiParamsKeeper.getOrderFrameUrlRequest(), orderId, authToken, groupKey);

        try {
            response = call.execute();
            AppLogger.getInstance().logResponse(response, "taxophone_api");
        } catch (IOException | RuntimeException e) {
            AppLogger.getInstance().logException(e);
            return null;
        }
        return response;
    }

    /**
     * Takes eleven values that the service call receives in a different order:
     * needRouteToSourceAddress comes before needRoute, and crewTrackTime comes after both. A
     * change to either signature must keep this mapping in step, because the boolean swap cannot
     * be caught by the compiler.
     */
    public Response fetchOrderState(String authToken, String orderId, boolean needFeedBack, String crewTrackTime,
                                    boolean needRoute, boolean needRouteToSourceAddress,
                                    boolean needOrdersCount, boolean ordersCountOnlyTaxophoneOrders,
                                    String ordersCountOrderIds, String vtmKey, boolean needRouteToDestAddress) {
        Response<JsonObject> response = null;
        Call<JsonObject> call = service.getOrderState(
                TaxophoneApiParamsKeeper.getOrderStateRequest(), authToken, orderId,
                needFeedBack, needRouteToSourceAddress, needRoute, crewTrackTime, needOrdersCount,
                ordersCountOnlyTaxophoneOrders, ordersCountOrderIds, vtmKey, needRouteToDestAddress
        );

        try {
            response = call.execute();
            AppLogger.getInstance().logResponse(response, "taxophone_api");
            NetworkStatusHandler.getInstance().onResponse(response);
        } catch (IOException | RuntimeException e) {
            AppLogger.getInstance().logException(e);
            NetworkStatusHandler.getInstance().onConnectionError(e);
            return null;
        }
        return response;
    }

    /**
     * orderBundleId is a primitive long and, like orderId in fetchFactOrderRoute, precedes
     * authToken in both this signature and the service call.
     */
    public Response fetchOrdersByBundle(long orderBundleId, String authToken, String vtmKey) {
        Response<JsonObject> response = null;
        Call<JsonObject> call = service.getOrdersByBundle(TaxophoneApiParamsKeeper.getOrdersByBundleRequest(), orderBundleId, authToken, vtmKey);

        try {
            response = call.execute();
            AppLogger.getInstance().logResponse(response, "taxophone_api");
            NetworkStatusHandler.getInstance().onResponse(response);
        } catch (IOException | RuntimeException e) {
            AppLogger.getInstance().logException(e);
            NetworkStatusHandler.getInstance().onConnectionError(e);
            return null;
        }
        return response;
    }

    /**
     * ordersCount is an int passed through unchanged; a zero or negative count is not corrected
     * here, so the server's reply decides the outcome.
     */
    public Response fetchOrdersHistory(String authToken, boolean onlyTaxophoneOrders,
                                       String vtmKey, int ordersCount) {
        Response<JsonObject> response = null;
        Call<JsonObject> call = service.getOrdersHistory(TaxophoneApiParamsKeeper.getOrdersHistoryRequest(),
                authToken, onlyTaxophoneOrders, vtmKey, ordersCount);

        try {
            response = call.execute();
            AppLogger.getInstance().logResponse(response, "taxophone_api");
            NetworkStatusHandler.getInstance().onResponse(response);
        } catch (IOException | RuntimeException e) {
            AppLogger.getInstance().logException(e);
            NetworkStatusHandler.getInstance().onConnectionError(e);
            return null;
        }
        return response;
    }

    /**
     * Needs no token or key; only the fixed request descriptor identifies the request.
     */
    public Response fetchRequirements() {
        Response<JsonObject> response = null;
        Call<JsonObject> call = service.getRequirements(TaxophoneApiParamsKeeper.getRequirementsRequest());

        try {
            response = call.execute();
            AppLogger.getInstance().logResponse(response, "taxophone_api");
            NetworkStatusHandler.getInstance().onResponse(response);
        } catch (IOException | RuntimeException e) {
            AppLogger.getInstance().logException(e);
            NetworkStatusHandler.getInstance().onConnectionError(e);
            return null;
        }
        return response;
    }

    /**
     * Uses the same authToken-then-vtmKey order as createRoadEvent below, and both outcomes go to
     * the status handler.
     */
    public Response fetchRoadEventTypes(String authToken, String vtmKey) {
        Response<JsonObject> response = null;
        Call<JsonObject> call = service.getRoadEventTypes(
                TaxophoneApiParamsKeeper.getRoadEventTypesRequest(), authToken, vtmKey
        );

        try {
            response = call.execute();
            AppLogger.getInstance().logResponse(response, "taxophone_api");
            NetworkStatusHandler.getInstance().onResponse(response);
        } catch (IOException | RuntimeException e) {
            AppLogger.getInstance().logException(e);
            NetworkStatusHandler.getInstance().onConnectionError(e);
            return null;
        }
        return response;
    }

    /**
     * Reads with authToken and vtmKey in that order; both outcomes go to the status handler, and
     * the body is returned untouched.
     */
    public Response fetchVelvaDex(String authToken, String vtmKey) {
        Response<JsonObject> response = null;
        Call<JsonObject> call = service.getVelvaDex(TaxophoneApiParamsKeeper.getVelvaDexRequest(), authToken, vtmKey);

        try {
            response = call.execute();
            AppLogger.getInstance().logResponse(response, "taxophone_api");
            NetworkStatusHandler.getInstance().onResponse(response);
        } catch (IOException | RuntimeException e) {
            AppLogger.getInstance().logException(e);
            NetworkStatusHandler.getInstance().onConnectionError(e);
            return null;
        }
        return response;
    }

    /**
     * Every method here that takes a groupKey, this one included, skips the status handler, so
     * failures of these calls never reach it and show only in the log and as a null return.
     */
    public Response fetchRouteStops(String authToken, String vtmKey, String groupKey) {
        Response<JsonObject> response = null;
        Call<JsonObject> call = service.getRouteStops(
                TaxophoneApiParamsKeeper.getRouteStops(), authToken, vtmKey, groupKey
        );

        try {
            response = call.execute();
            AppLogger.getInstance().logResponse(response, "taxophone_api");
        } catch (IOException | RuntimeException e) {
            AppLogger.getInstance().logException(e);
            return null;
        }
        return response;
    }

    /**
     * Same shape as fetchRouteStops: authToken, vtmKey and groupKey are passed in order, and the
     * outcome is only logged.
     */
    public Response fetchRoutes(String authToken, String vtmKey, String groupKey) {
        Response<JsonObject> response = null;
        Call<JsonObject> call = service.getRoutes(
                TaxophoneApiParamsKeeper.getRoutes(), authToken, vtmKey, groupKey
        );

        try {
            response = call.execute();
            AppLogger.getInstance().logResponse(response, "taxophone_api");
        } catch (IOException | RuntimeException e) {
            AppLogger.getInstance().logException(e);
            return null;
        }
        return response;
    }

    /**
     * Posts a caller-built body. A null return leaves the outcome unknown, since the request may
     * or may not have reached the server before the transport failed.
     */
    public Response acceptAuction(String authToken, JsonObject body) {
        Response<JsonObject> response = null;
        Call<JsonObject> call = service.acceptAuction(TaxophoneApiParamsKeeper.acceptAuctionRequest(), authToken, body);
        try {
            response = call.execute();
            AppLogger.getInstance().logResponse(response, "taxophone_api");
            NetworkStatusHandler.getInstance().onResponse(response);
        } catch (IOException | RuntimeException e) {
            AppLogger.getInstance().logException(e);
            NetworkStatusHandler.getInstance().onConnectionError(e);
            return null;
        }
        return response;
    }

    /**
     * Logged-only like the other groupKey calls; a null return is never reported to the status
     * handler.
     */
    public Response fetchRoutesVersion(String authToken, String vtmKey, String groupKey) {
        Response<JsonObject> response = null;
        Call<JsonObject> call = service.getRoutesVersion(
                TaxophoneApiParamsKeeper.getRoutesVersion(), authToken, vtmKey, groupKey
        );

        try {
            response = call.execute();
            AppLogger.getInstance().logResponse(response, "taxophone_api");
        } catch (IOException | RuntimeException e) {
            AppLogger.getInstance().logException(e);
            return null;
        }
        return response;
    }

    /**
     * Sends a caller-built body and returns the raw response; reading any cost from it is left to
     * the caller.
     */
    public Response calculateOrderCost(String authToken, JsonObject body) {
        Response<JsonObject> response = null;
        Call<JsonObject> call = service.calculateOrderCost(TaxophoneApiParamsKeeper.calcOrderCostRequest(), authToken, body);
        try {
            response = call.execute();
            AppLogger.getInstance().logResponse(response, "taxophone_api");
            NetworkStatusHandler.getInstance().onResponse(response);
        } catch (IOException | RuntimeException e) {
            AppLogger.getInstance().logException(e);
            NetworkStatusHandler.getInstance().onConnectionError(e);
            return null;
        }
        return response;
    }

    /**
     * Needs no credentials. The time comes back only in the response body, and this method does no
     * parsing or clock adjustment.
     */
    public Response fetchServerTime() {
        Response<JsonObject> response = null;
        Call<JsonObject> call = service.getServerTime(TaxophoneApiParamsKeeper.getServerTimeRequest());
        try {
            response = call.execute();
            AppLogger.getInstance().logResponse(response, "taxophone_api");
            NetworkStatusHandler.getInstance().onResponse(response);
        } catch (IOException | RuntimeException e) {
            AppLogger.getInstance().logException(e);
            NetworkStatusHandler.getInstance().onConnectionError(e);
            return null;
        }
        return response;
    }

    /**
     * Same flow as acceptAuction with its own descriptor. On a null return the cancel may or may
     * not have taken effect on the server.
     */
    public Response cancelAuction(String authToken, JsonObject body) {
        Response<JsonObject> response = null;
        Call<JsonObject> call = service.cancelAuction(TaxophoneApiParamsKeeper.cancelAuctionRequest(), authToken, body);
        try {
            response = call.execute();
            AppLogger.getInstance().logResponse(response, "taxophone_api");
            NetworkStatusHandler.getInstance().onResponse(response);
        } catch (IOException | RuntimeException e) {
            AppLogger.getInstance().logException(e);
            NetworkStatusHandler.getInstance().onConnectionError(e);
            return null;
        }
        return response;
    }

    /**
     * authToken and vtmKey are passed in order and unchecked; the result goes to the status
     * handler.
     */
    public Response fetchOrderBundleTypes(String authToken, String vtmKey) {
        Response<JsonObject> response = null;
        Call<JsonObject> call = service.getOrderBundleTypes(TaxophoneApiParamsKeeper.getOrderBundleTypesRequest(), authToken, vtmKey);
        try {
            response = call.execute();
            AppLogger.getInstance().logResponse(response, "taxophone_api");
            NetworkStatusHandler.getInstance().onResponse(response);
        } catch (IOException | RuntimeException e) {
            AppLogger.getInstance().logException(e);
            NetworkStatusHandler.getInstance().onConnectionError(e);
            return null;
        }
        return response;
    }

    /**
     * A transport failure gives null even though the server may already have processed the
     * request, so a caller that retries should expect the order to be cancelled already.
     */
    public Response cancelOrder(String authToken, JsonObject body) {
        Response<JsonObject> response = null;
        Call<JsonObject> call = service.cancelOrder(TaxophoneApiParamsKeeper.cancelOrderRequest(), authToken, body);
        try {
            response = call.execute();
            AppLogger.getInstance().logResponse(response, "taxophone_api");
            NetworkStatusHandler.getInstance().onResponse(response);
        } catch (IOException | RuntimeException e) {
            AppLogger.getInstance().logException(e);
            NetworkStatusHandler.getInstance().onConnectionError(e);
            return null;
        }
        return response;
    }

    /**
     * Needs only vtmKey, no auth token; the outcome is reported to the status handler.
     */
    public Response fetchTaxiInfo(String vtmKey) {
        Response<JsonObject> response = null;
        Call<JsonObject> call = service.getTaxiInfo(TaxophoneApiParamsKeeper.getTaxiInfoRequest(), vtmKey);
        try {
            response = call.execute();
            AppLogger.getInstance().logResponse(response, "taxophone_api");
            NetworkStatusHandler.getInstance().onResponse(response);
        } catch (IOException | RuntimeException e) {
            AppLogger.getInstance().logException(e);
            NetworkStatusHandler.getInstance().onConnectionError(e);
            return null;
        }
        return response;
    }

    /**
     * vtmKey sits between authToken and body in both this method and the service call.
     */
    public Response cancelOrderBundle(String authToken, String vtmKey, JsonObject body) {
        Response<JsonObject> response = null;
        Call<JsonObject> call = service.cancelOrderBundle(TaxophoneApiParamsKeeper.cancelOrderBundleRequest(), authToken,
                vtmKey, body);

        try {
            response = call.execute();
            AppLogger.getInstance().logResponse(response, "taxophone_api");
            NetworkStatusHandler.getInstance().onResponse(response);
        } catch (IOException | RuntimeException e) {
            AppLogger.getInstance().logException(e);
            NetworkStatusHandler.getInstance().onConnectionError(e);
            return null;
        }
        return response;
    }

    /**
     * Takes no arguments and uses the group request descriptor; the outcome is reported to the
     * status handler.
     */
    public Response fetchGarlaVex() {
        Response<JsonObject> response = null;
        Call<JsonObject> call = service.getGarlaVex(TaxophoneApiParamsKeeper.getGroupRequest());

        try {
            response = call.execute();
            AppLogger.getInstance().logResponse(response, "taxophone_api");
            NetworkStatusHandler.getInstance().onResponse(response);
        } catch (IOException | RuntimeException e) {
            AppLogger.getInstance().logException(e);
            NetworkStatusHandler.getInstance().onConnectionError(e);
            return null;
        }
        return response;
    }

    /**
     * Posts a body with authToken. The response, whether success or HTTP error, is returned as is
     * for the caller to inspect.
     */
    public Response changeEmployee(String authToken, JsonObject body) {
        Response<JsonObject> response = null;
        Call<JsonObject> call = service.changeEmployee(TaxophoneApiParamsKeeper.getChangeEmployeeRequest(),
                authToken, body);

        try {
            response = call.execute();
            AppLogger.getInstance().logResponse(response, "taxophone_api");
            NetworkStatusHandler.getInstance().onResponse(response);
        } catch (IOException | RuntimeException e) {
            AppLogger.getInstance().logException(e);
            NetworkStatusHandler.getInstance().onConnectionError(e);
            return null;
        }
        return response;
    }

    /**
     * Another groupKey call that is only logged; the status handler never hears of its response or
     * failure.
     */
    public Response fetchWorkCalendarDayTypes(String authToken, String vtmKey, String groupKey) {
        Response<JsonObject> response = null;
        Call<JsonObject> call = service.getWorkCalendarDayTypes(TaxophoneApiParamsKeeper.getWorkCalendarDayTypes(),
                authToken, vtmKey, groupKey);

        try {
            response = call.execute();
            AppLogger.getInstance().logResponse(response, "taxophone_api");
        } catch (IOException | RuntimeException e) {
            AppLogger.getInstance().logException(e);
            return null;
        }
        return response;
    }

    /**
     * Passes authToken, appId and phone in the order received; phone is sent exactly as given,
     * with no formatting applied here.
     */
    public Response checkAuth(String authToken, String appId, String phone) {
        Response<JsonObject> response = null;
        Call<JsonObject> call = service.checkAuth(TaxophoneApiParamsKeeper.getCheckAuthRequest(), authToken,
                appId, phone);

        try {
            response = call.execute();
            AppLogger.getInstance().logResponse(response, "taxophone_api");
            NetworkStatusHandler.getInstance().onResponse(response);
        } catch (IOException | RuntimeException e) {
            AppLogger.getInstance().logException(e);
            NetworkStatusHandler.getInstance().onConnectionError(e);
            return null;
        }
        return response;
    }

    /**
     * Receives authToken before orderId but hands orderId first to the service, so the two strings
     * swap places in transit. Both are String, so the compiler cannot catch a mix-up on either
     * side.
     */
    public Response checkCancelOrderPenalty(String authToken, String orderId, String vtmKey) {
        Response<JsonObject> response = null;

        Call<JsonObject> call = service.checkCancelOrderPenalty(TaxophoneApiParamsKeeper.getCancelOrderPenaltyRequest(),
                orderId, authToken, vtmKey);

        try {
            response = call.execute();
            AppLogger.getInstance().logResponse(response, "taxophone_api");
            NetworkStatusHandler.getInstance().onResponse(response);
        } catch (IOException | RuntimeException e) {
            AppLogger.getInstance().logException(e);
            NetworkStatusHandler.getInstance().onConnectionError(e);
            return null;
        }
        return response;
    }

    /**
     * Reads the offline flag straight from SessionDataLoader. Nothing is cached here.
     */
    public boolean isSettingEnabled() {
        return SessionDataLoader.getInstance().isOfflineModeOn();
    }

    /**
     * code and clientId follow authToken and appId. An empty code is sent to the server as given,
     * and clientId, as a primitive, is always present.
     */
    public Response checkPromotionCode(String authToken, String appId, String code, int clientId) {
        Response<JsonObject> response = null;

        Call<JsonObject> call = service.checkPromotionCode(TaxophoneApiParamsKeeper.checkCodeRequest(), authToken,
                appId, code, clientId);

        try {
            response = call.execute();
            AppLogger.getInstance().logResponse(response, "taxophone_api");
            NetworkStatusHandler.getInstance().onResponse(response);
        } catch (IOException | RuntimeException e) {
            AppLogger.getInstance().logException(e);
            NetworkStatusHandler.getInstance().onConnectionError(e);
            return null;
        }
        return response;
    }

    /**
     * orderId and number are primitives, so both are always sent; number is not range-checked
     * here.
     */
    public Response fetchFeedbackPhoto(String authToken, long orderId, int number) {
        Response<JsonObject> response = null;
        Call<JsonObject> call = service.loadFeedbackPhoto(TaxophoneApiParamsKeeper.getFeedBackPhotoRequest(),
                authToken, orderId, number);

        try {
            response = call.execute();
            AppLogger.getInstance().logResponse(response, "taxophone_api");
            NetworkStatusHandler.getInstance().onResponse(response);
        } catch (IOException | RuntimeException e) {
            AppLogger.getInstance().logException(e);
            NetworkStatusHandler.getInstance().onConnectionError(e);
            return null;
        }
        return response;
    }

    /**
     * Write call with a caller-built body. As with the cancel calls, a null return leaves the
     * server-side result unknown.
     */
    public Response clientFinishOrder(String authToken, JsonObject body) {
        Response<JsonObject> response = null;
        Call<JsonObject> call = service.clientFinishOrder(TaxophoneApiParamsKeeper.clientFinishOrderRequest(),
                authToken, body);

        try {
            response = call.execute();
            AppLogger.getInstance().logResponse(response, "taxophone_api");
            NetworkStatusHandler.getInstance().onResponse(response);
        } catch (IOException | RuntimeException e) {
            AppLogger.getInstance().logException(e);
            NetworkStatusHandler.getInstance().onConnectionError(e);
            return null;
        }
        return response;
    }

    /**
     * maxAddressesCount is a String, while lat, lon and radius are boxed and may be null. All
     * fifteen values go to the service in the same order as received.
     */
    public Response reverseGeocode(boolean getStreets, boolean getPoints, boolean getHouses,
                                   String street, String house, String city, String maxAddressesCount,
                                   boolean searchInGoogle, boolean searchInTm,
                                   boolean searchIn2gis, boolean searchInMapmd,
                                   Double lat, Double lon, Double radius, String placeId) {
        Response<JsonObject> response = null;
        Call<JsonObject> call = service.reverseGeocodeWithTM(
                TaxophoneApiParamsKeeper.getAddressesLikeRequest(), getStreets, getPoints, getHouses,
                street, house, city, maxAddressesCount, searchInGoogle, searchInTm, searchIn2gis,
                searchInMapmd, lat, lon, radius, placeId
        );

        // The call is handed to the search manager before execute blocks, so code holding the
        // manager can reach this in-flight call. If it is cancelled, execute throws an
        // IOException, which ends in a null return and a connection-error report like any
        // transport failure.
        AddressSearchManager.getInstance().setPendingCall(call);

        try {
            response = call.execute();
            AppLogger.getInstance().logResponse(response, "taxophone_api");
            NetworkStatusHandler.getInstance().onResponse(response);
        } catch (IOException | RuntimeException e) {
            AppLogger.getInstance().logException(e);
            NetworkStatusHandler.getInstance().onConnectionError(e);
            return null;
        }
        return response;
    }

    /**
     * Posts a caller-built body with authToken; both outcomes are reported to the status handler.
     */
    public Response connectClientAndDispatcher(String authToken, JsonObject body) {
        Response<JsonObject> response = null;
        Call<JsonObject> call = service.connectClientAndDispatcher(TaxophoneApiParamsKeeper.connectClientAndDispatcherRequest(),
                authToken, body);
        try {
            response = call.execute();
            AppLogger.getInstance().logResponse(response, "taxophone_api");
            NetworkStatusHandler.getInstance().onResponse(response);
        } catch (IOException | RuntimeException e) {
            AppLogger.getInstance().logException(e);
            NetworkStatusHandler.getInstance().onConnectionError(e);
            return null;
        }
        return response;
    }

    /**
     * vtmKey goes between authToken and body; the message content exists only in the body built by
     * the caller.
     */
    public Response sendChatMessage(String authToken, String vtmKey, JsonObject body) {
        Response<JsonObject> response = null;
        Call<JsonObject> call = service.sendChatMessage(TaxophoneApiParamsKeeper.sendChatMessageByOrderRequest(),
                authToken, vtmKey, body);
        try {
            response = call.execute();
            AppLogger.getInstance().logResponse(response, "taxophone_api");
            NetworkStatusHandler.getInstance().onResponse(response);
        } catch (IOException | RuntimeException e) {
            AppLogger.getInstance().logException(e);
            NetworkStatusHandler.getInstance().onConnectionError(e);
            return null;
        }
        return response;
    }

    /**
     * Same shape as connectClientAndDispatcher, with its own request descriptor; the outcome goes
     * to the status handler.
     */
    public Response connectClientAndDriver(String authToken, JsonObject body) {
        Response<JsonObject> response = null;
        Call<JsonObject> call = service.connectClientAndDriver(TaxophoneApiParamsKeeper.connectClientAndDriverRequest(),
                authToken, body);
        try {
            response = call.execute();
            AppLogger.getInstance().logResponse(response, "taxophone_api");
            NetworkStatusHandler.getInstance().onResponse(response);
        } catch (IOException | RuntimeException e) {
            AppLogger.getInstance().logException(e);
            NetworkStatusHandler.getInstance().onConnectionError(e);
            return null;
        }
        return response;
    }

    /**
     * Posts a caller-built body; nothing in it is checked before sending.
     */
    public Response sendFeedback(String authToken, JsonObject body) {
        Response<JsonObject> response = null;
        Call<JsonObject> call = service.sendFeedback(TaxophoneApiParamsKeeper.feedBackRequest(), authToken, body);

        try {
            response = call.execute();
            AppLogger.getInstance().logResponse(response, "taxophone_api");
            NetworkStatusHandler.getInstance().onResponse(response);
        } catch (IOException | RuntimeException e) {
            AppLogger.getInstance().logException(e);
            NetworkStatusHandler.getInstance().onConnectionError(e);
            return null;
        }
        return response;
    }

    /**
     * Unlike most write calls here, neither the response nor a failure reaches the status handler;
     * only the log records it.
     */
    public Response createInvoiceForPayment(String authToken, JsonObject body) {
        Response<JsonObject> response = null;
        Call<JsonObject> call = service.createInvoiceForPayment(
                TaxophoneApiParamsKeeper.createInvoiceForPaymentRequest(),
                authToken, body
        );

        try {
            response = call.execute();
            AppLogger.getInstance().logResponse(response, "taxophone_api");
        } catch (IOException | RuntimeException e) {
            AppLogger.getInstance().logException(e);
            return null;
        }
        return response;
    }

    /**
     * Posts the photo payload inside the caller's body; size and encoding are whatever the caller
     * put there.
     */
    public Response sendFeedbackPhoto(String authToken, JsonObject body) {
        Response<JsonObject> response = null;
        Call<JsonObject> call = service.sendFeedbackPhoto(TaxophoneApiParamsKeeper.feedBackPhotoRequest(), authToken, body);
        try {
            response = call.execute();
            AppLogger.getInstance().logResponse(response, "taxophone_api");
            NetworkStatusHandler.getInstance().onResponse(response);
        } catch (IOException | RuntimeException e) {
            AppLogger.getInstance().logException(e);
            NetworkStatusHandler.getInstance().onConnectionError(e);
            return null;
        }
        return response;
    }

    /**
     * duplicateLock is passed unchanged between authToken and body. This method creates no value
     * of its own, so a retry carries whatever the caller supplies again.
     */
    public Response createOrder(String authToken, String duplicateLock, JsonObject body) {
        Response<JsonObject> response = null;
        Call<JsonObject> call = service.createOrder(TaxophoneApiParamsKeeper.getCreateOrderRequest(), authToken, duplicateLock, body);
        try {
            response = call.execute();
            AppLogger.getInstance().logResponse(response, "taxophone_api");
            NetworkStatusHandler.getInstance().onResponse(response);
        } catch (IOException | RuntimeException e) {
            AppLogger.getInstance().logException(e);
            NetworkStatusHandler.getInstance().onConnectionError(e);
            return null;
        }
        return response;
    }

    /**
     * Posts a caller-built body with authToken and reports both outcomes to the status handler.
     */
    public Response setClientIsComing(String authToken, JsonObject body) {
        Response<JsonObject> response = null;
        Call<JsonObject> call = service.setClientIsComing(TaxophoneApiParamsKeeper.clientIsComingRequest(), authToken, body);

        try {
            response = call.execute();
            AppLogger.getInstance().logResponse(response, "taxophone_api");
            NetworkStatusHandler.getInstance().onResponse(response);
        } catch (IOException | RuntimeException e) {
            AppLogger.getInstance().logException(e);
            NetworkStatusHandler.getInstance().onConnectionError(e);
            return null;
        }
        return response;
    }

    /**
     * Takes a duplicateLock exactly as createOrder does, placed between authToken and body in the
     * service call.
     */
    public Response createOrderBundle(String authToken, String duplicateLock, JsonObject body) {
        Response<JsonObject> response = null;
        Call<JsonObject> call = service.createOrderBundle(TaxophoneApiParamsKeeper.createOrderBundleRequest(),
                authToken, duplicateLock, body);

        try {
            response = call.execute();
            AppLogger.getInstance().logResponse(response, "taxophone_api");
            NetworkStatusHandler.getInstance().onResponse(response);
        } catch (IOException | RuntimeException e) {
            AppLogger.getInstance().logException(e);
            NetworkStatusHandler.getInstance().onConnectionError(e);
            return null;
        }
        return response;
    }

    /**
     * Posts a caller-built body; a null return leaves unknown whether the server applied it.
     */
    public Response setCrew(String authToken, JsonObject body) {
        Response<JsonObject> response = null;
        Call<JsonObject> call = service.setCrew(TaxophoneApiParamsKeeper.setCrewRequest(), authToken, body);

        try {
            response = call.execute();
            AppLogger.getInstance().logResponse(response, "taxophone_api");
            NetworkStatusHandler.getInstance().onResponse(response);
        } catch (IOException | RuntimeException e) {
            AppLogger.getInstance().logException(e);
            NetworkStatusHandler.getInstance().onConnectionError(e);
            return null;
        }
        return response;
    }

    /**
     * authToken, vtmKey and body are passed in that order, matching the read in
     * fetchRoadEventTypes.
     */
    public Response createRoadEvent(String authToken, String vtmKey, JsonObject body) {
        Response<JsonObject> response = null;
        Call<JsonObject> call = service.createRoadEvent(TaxophoneApiParamsKeeper.createRoadEventRequest(),
                authToken, vtmKey, body);

        try {
            response = call.execute();
            AppLogger.getInstance().logResponse(response, "taxophone_api");
            NetworkStatusHandler.getInstance().onResponse(response);
        } catch (IOException | RuntimeException e) {
            AppLogger.getInstance().logException(e);
            NetworkStatusHandler.getInstance().onConnectionError(e);
            return null;
        }
        return response;
    }

    /**
     * Posts a caller-built body with authToken; the response is returned unparsed.
     */
    public Response setFamilyAccountOptions(String authToken, JsonObject body) {
        Response<JsonObject> response = null;
        Call<JsonObject> call = service.setFamilyAccountOptions(TaxophoneApiParamsKeeper.setFamilyAccountOptionsRequest(),
                authToken, body);

        try {
            response = call.execute();
            AppLogger.getInstance().logResponse(response, "taxophone_api");
            NetworkStatusHandler.getInstance().onResponse(response);
        } catch (IOException | RuntimeException e) {
            AppLogger.getInstance().logException(e);
            NetworkStatusHandler.getInstance().onConnectionError(e);
            return null;
        }
        return response;
    }

    /**
     * Skips the status handler, so a transport failure on this call shows only in the log and as a
     * null return.
     */
    public Response deleteAccount(String authToken) {
        Response<JsonObject> response = null;
        Call<JsonObject> call = service.deleteAccount(TaxophoneApiParamsKeeper.getDeleteAccountRequest(), authToken);

        try {
            response = call.execute();
            AppLogger.getInstance().logResponse(response, "taxophone_api");
        } catch (IOException | RuntimeException e) {
            AppLogger.getInstance().logException(e);
            return null;
        }
        return response;
    }

    /**
     * vtmKey goes between authToken and body, as in sendChatMessage.
     */
    public Response setMessageRead(String authToken, String vtmKey, JsonObject body) {
        Response<JsonObject> response = null;
        Call<JsonObject> call = service.setMessageRead(TaxophoneApiParamsKeeper.setReadChatMessageIdRequest(),
                authToken, vtmKey, body);

        try {
            response = call.execute();
            AppLogger.getInstance().logResponse(response, "taxophone_api");
            NetworkStatusHandler.getInstance().onResponse(response);
        } catch (IOException | RuntimeException e) {
            AppLogger.getInstance().logException(e);
            NetworkStatusHandler.getInstance().onConnectionError(e);
            return null;
        }
        return response;
    }

    /**
     * Posts a caller-built body; the outcome goes to the status handler.
     */
    public Response deleteOrderFromHistory(String authToken, JsonObject body) {
        Response<JsonObject> response = null;
        Call<JsonObject> call = service.deleteOrderFromHistory(TaxophoneApiParamsKeeper.deleteOrderFromHistoryRequest(),
                authToken, body);

        try {
            response = call.execute();
            AppLogger.getInstance().logResponse(response, "taxophone_api");
            NetworkStatusHandler.getInstance().onResponse(response);
        } catch (IOException | RuntimeException e) {
            AppLogger.getInstance().logException(e);
            NetworkStatusHandler.getInstance().onConnectionError(e);
            return null;
        }
        return response;
    }

    /**
     * Keyed by appId rather than an auth token, so no session token is needed to send it.
     */
    public Response setOptions(String appId, JsonObject body) {
        Response<JsonObject> response = null;
        Call<JsonObject> call = service.setOptions(TaxophoneApiParamsKeeper.optionsRequest(), appId, body);

        try {
            response = call.execute();
            AppLogger.getInstance().logResponse(response, "taxophone_api");
            NetworkStatusHandler.getInstance().onResponse(response);
        } catch (IOException | RuntimeException e) {
            AppLogger.getInstance().logException(e);
            NetworkStatusHandler.getInstance().onConnectionError(e);
            return null;
        }
        return response;
    }

    /**
     * Receives phone before name but passes name before phone to the service. Both are Strings, so
     * the compiler cannot catch a swap on either side; verifyDisabled and birthday also travel as
     * Strings.
     */
    public Response fastAuth(String appId, String phone, String name, String verifyDisabled,
                             String email, String birthday, boolean useEmailInforming) {
        Response<JsonObject> response = null;
        Call<JsonObject> call = service.fastAuth(TaxophoneApiParamsKeeper.getFastAuthRequest(), appId, name,
                phone, verifyDisabled, email, birthday, useEmailInforming);

        try {
            response = call.execute();
            AppLogger.getInstance().logResponse(response, "taxophone_api");
            NetworkStatusHandler.getInstance().onResponse(response);
        } catch (IOException | RuntimeException e) {
            AppLogger.getInstance().logException(e);
            NetworkStatusHandler.getInstance().onConnectionError(e);
            return null;
        }
        return response;
    }

    /**
     * Posts a caller-built body with authToken; both outcomes are reported to the status handler.
     */
    public Response setOrderPaymentDetails(String authToken, JsonObject body) {
        Response<JsonObject> response = null;
        Call<JsonObject> call = service.setOrderPaymentDetails(TaxophoneApiParamsKeeper.setOrderPaymentDetailsRequest(),
                authToken, body);

        try {
            response = call.execute();
            AppLogger.getInstance().logResponse(response, "taxophone_api");
            NetworkStatusHandler.getInstance().onResponse(response);
        } catch (IOException | RuntimeException e) {
            AppLogger.getInstance().logException(e);
            NetworkStatusHandler.getInstance().onConnectionError(e);
            return null;
        }
        return response;
    }

    /**
     * Takes no auth token; appId, phone, code, email and the flag go to the service in the order
     * received.
     */
    public Response finishAuth(String appId, String phone, String code, String email, boolean useEmailInforming) {
        Response<JsonObject> response = null;
        Call<JsonObject> call = service.finishAuth(TaxophoneApiParamsKeeper.getFinishAuthRequest(), appId, phone, code, email, useEmailInforming);

        try {
            response = call.execute();
            AppLogger.getInstance().logResponse(response, "taxophone_api");
            NetworkStatusHandler.getInstance().onResponse(response);
        } catch (IOException | RuntimeException e) {
            AppLogger.getInstance().logException(e);
            NetworkStatusHandler.getInstance().onConnectionError(e);
            return null;
        }
        return response;
    }

    /**
     * Writes straight through to SessionDataLoader's offline flag; a null Boolean cannot be
     * unboxed there.
     */
    public void setSettingEnabled(Boolean settingEnabled) {
        SessionDataLoader.getInstance().setOfflineMode(settingEnabled);
    }

    /**
     * Takes only a body. Unlike reverseGeocode, it does not register its call with the search
     * manager, so that manager cannot reach it.
     */
    public Response forwardGeocode(JsonObject body) {
        Response<JsonObject> response = null;
        Call<JsonObject> call = service.forwardGeocodeWithTM(TaxophoneApiParamsKeeper.getAddressesInRadiusRequest(), body);

        try {
            response = call.execute();
            AppLogger.getInstance().logResponse(response, "taxophone_api");
            NetworkStatusHandler.getInstance().onResponse(response);
        } catch (IOException | RuntimeException e) {
            AppLogger.getInstance().logException(e);
            NetworkStatusHandler.getInstance().onConnectionError(e);
            return null;
        }
        return response;
    }

    /**
     * Needs only name and phone, passed in that order, with no token or app id.
     */
    public Response startAuth(String name, String phone) {
        Response<JsonObject> response = null;
        Call<JsonObject> call = service.startAuth(TaxophoneApiParamsKeeper.getStartAuthRequest(), name, phone);

        try {
            response = call.execute();
            AppLogger.getInstance().logResponse(response, "taxophone_api");
            NetworkStatusHandler.getInstance().onResponse(response);
        } catch (IOException | RuntimeException e) {
            AppLogger.getInstance().logException(e);
            NetworkStatusHandler.getInstance().onConnectionError(e);
            return null;
        }
        return response;
    }

    /**
     * limit and offset arrive as Strings. authToken is first in this signature but is passed after
     * offset in the service call, while the other values keep their relative order.
     */
    public Response fetchAccountOperationsHistory(String authToken, String accountKind, String clientId, String limit,
                                                  String offset, String vtmKey) {
        Response<JsonObject> response = null;
        Call<JsonObject> call = service.getAccountOperationsHistory(TaxophoneApiParamsKeeper.getAccountOperationsHistoryRequest(),
                accountKind, clientId, limit, offset, authToken, vtmKey);

        try {
            response = call.execute();
            AppLogger.getInstance().logResponse(response, "taxophone_api");
            NetworkStatusHandler.getInstance().onResponse(response);
        } catch (IOException | RuntimeException e) {
            AppLogger.getInstance().logException(e);
            NetworkStatusHandler.getInstance().onConnectionError(e);
            return null;
        }
        return response;
    }

    public Response updateClientInfo(String authToken, String vtmKey, JsonObject body) {
        Response<JsonObject> response = null;
        // Goes through updateService rather than service; this method and updateOrder are the only
        // ones that do.
        Call<JsonObject> call = updateService.updateClientInfo(TaxophoneApiParamsKeeper.updateClientInfoRequest(), authToken, vtmKey, body);

        try {
            response = call.execute();
            AppLogger.getInstance().logResponse(response, "taxophone_api");
            NetworkStatusHandler.getInstance().onResponse(response);
        } catch (IOException | RuntimeException e) {
            AppLogger.getInstance().logException(e);
            NetworkStatusHandler.getInstance().onConnectionError(e);
            return null;
        }
        return response;
    }

    /**
     * width and height pass unchecked, as in the other photo fetches, and a rejected size comes
     * back as an HTTP error response.
     */
    public Response fetchCarPhoto(String authToken, String carId, int width, int height) {
        Response<JsonObject> response = null;
        Call<JsonObject> call = service.getCarPhoto(TaxophoneApiParamsKeeper.getCarPhotoRequest(), authToken, carId, width, height);

        try {
            response = call.execute();
            AppLogger.getInstance().logResponse(response, "taxophone_api");
            NetworkStatusHandler.getInstance().onResponse(response);
        } catch (IOException | RuntimeException e) {
            AppLogger.getInstance().logException(e);
            NetworkStatusHandler.getInstance().onConnectionError(e);
            return null;
        }
        return response;
    }

    public Response updateOrder(String authToken, JsonObject body) {
        Response<JsonObject> response = null;
        // Goes through updateService like updateClientInfo, taking only authToken and body.
        Call<JsonObject> call = updateService.updateOrder(TaxophoneApiParamsKeeper.updateOrderRequest(), authToken, body);

        try {
            response = call.execute();
            AppLogger.getInstance().logResponse(response, "taxophone_api");
            NetworkStatusHandler.getInstance().onResponse(response);
        } catch (IOException | RuntimeException e) {
            AppLogger.getInstance().logException(e);
            NetworkStatusHandler.getInstance().onConnectionError(e);
            return null;
        }
        return response;
    }

    /**
     * authToken, vtmKey and body are passed in order; the caller's body is sent as built.
     */
    public Response fetchCarsForOrderBundle(String authToken, String vtmKey, JsonObject body) {
        Response<JsonObject> response = null;
        Call<JsonObject> call = service.getCarsForOrderBundle(TaxophoneApiParamsKeeper.findVehiclesForOrderBundleRequest(), authToken, vtmKey, body);

        try {
            response = call.execute();
            AppLogger.getInstance().logResponse(response, "taxophone_api");
            NetworkStatusHandler.getInstance().onResponse(response);
        } catch (IOException | RuntimeException e) {
            AppLogger.getInstance().logException(e);
            NetworkStatusHandler.getInstance().onConnectionError(e);
            return null;
        }
        return response;
    }

    /**
     * messagesCount, getMessagesGreaterThanId, getMessagesLesserThanId and needGetClientMessages
     * are boxed and may be null. They are passed to the service as given.
     */
    public Response fetchChatMessages(String authToken, String vtmKey, long orderId, Integer messagesCount, Long getMessagesGreaterThanId, Long getMessagesLesserThanId, Boolean needGetClientMessages) {
        // orderId is a primitive long, so unlike the boxed filters it is always sent.
        Response<JsonObject> response = null;
        Call<JsonObject> call = service.getChatMessages(
                TaxophoneApiParamsKeeper.getChatMessagesByOrderRequest(), authToken, vtmKey, orderId, messagesCount, getMessagesGreaterThanId, getMessagesLesserThanId, needGetClientMessages
        );

        try {
            response = call.execute();
            AppLogger.getInstance().logResponse(response, "taxophone_api");
            NetworkStatusHandler.getInstance().onResponse(response);
        } catch (IOException | RuntimeException e) {
            AppLogger.getInstance().logException(e);
            NetworkStatusHandler.getInstance().onConnectionError(e);
            return null;
        }
        return response;
    }

    /**
     * Another logged-only call: the status handler hears neither its response nor its failure.
     */
    public Response fetchClientAgreement(String authToken, long orderId) {
        Response<JsonObject> response = null;
        Call<JsonObject> call = service.getClientAgreement(TaxophoneApiParamsKeeper.getClientAgreementRequest(), authToken, orderId);

        try {
            response = call.execute();
            AppLogger.getInstance().logResponse(response, "taxophone_api");
        } catch (IOException | RuntimeException e) {
            AppLogger.getInstance().logException(e);
            return null;
        }
        return response;
    }
}
