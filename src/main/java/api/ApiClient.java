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
 * Singleton wrapper that runs each API request synchronously and returns the raw Retrofit
 * response. Every request method follows one contract: a non-null result means the server
 * answered, with any HTTP status, so callers must still check the status and body. A null result
 * means the call failed before a response arrived, or threw while executing, and the exception has
 * already been logged.
 */
public class ApiClient {
    /**
     * Filled by dependency injection in the constructor, so it is only usable once getInstance()
     * has returned. Most requests go through this service.
     */
    TaxophoneApiService service;
    /**
     * Injected alongside service. Only updateClientInfo and updateOrder send their requests
     * through this one.
     */
    TaxophoneApiService updateService;

    //Singleton
    private ApiClient() {
        // Injection must run here, before any request method can be reached, because every method
        // dereferences service or updateService without a null check.
        registerForEvents();
    }

    /**
     * Lazily creates the single instance. The outer check skips locking once it exists, and the
     * inner check stops two threads that both saw null from each building an instance.
     */
    public static ApiClient getInstance() {
        if (instance == null) {
            synchronized (ApiClient.class) {
                if (instance == null) {
                    instance = new ApiClient();
                }
            }
        }

        return instance;
    }


    /**
     * Pulls service and updateService from the application's component. This requires the
     * application object and its component holder to be initialised before the first getInstance()
     * call.
     */
    private void registerForEvents() {
        TaxophoneApplication.getApplication().injector.getApiService().inject(this);
    }

    private static ApiClient instance;

    /**
     * Reports the outcome to NetworkStatusHandler as well as logging it. A response of any HTTP
     * status counts as onResponse, and only a thrown exception counts as a connection error.
     */
    public Response fetchClientInfo(String sessionId) {
        Response<JsonObject> response = null;
        // The request descriptor comes from TaxophoneApiParamsKeeper. A new Call is built on every
        // invocation because a Retrofit Call can be executed only once.
        Call<JsonObject> call = service.getClientInfo(TaxophoneApiParamsKeeper.getClientInfoRequest(), sessionId);
        try {
            // execute() blocks the calling thread until the server answers or the transport fails,
            // so these methods must be called off the UI thread.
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
     * Unlike most requests here, this one only logs and never notifies NetworkStatusHandler, so
     * its failures do not change the tracked network status.
     */
    public Response fetchClientPromoCodes(String sessionId, int mode) {
        Response<JsonObject> response = null;
        Call<JsonObject> call = service.getClientPromoCodes(TaxophoneApiParamsKeeper.getClientPromoCodesRequest(), sessionId, mode);
        try {
            response = call.execute();
            AppLogger.getInstance().logResponse(response, "taxophone_api");
        } catch (IOException | RuntimeException e) {
            AppLogger.getInstance().logException(e);
            return null;
        }
        return response;
    }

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

    public Response fetchCrewPhoto(String sessionId, String crewId, int width, int height) {
        Response<JsonObject> response = null;
        Call<JsonObject> call = service.getCrewPhoto(TaxophoneApiParamsKeeper.getCarPhotoRequest(), sessionId, crewId, width, height);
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

    public Response fetchCrewsCoords(String clientGuid) {
        Response<JsonObject> response = null;
        Call<JsonObject> call = service.getCrewsCoords(TaxophoneApiParamsKeeper.getCrewsCoordsRequest(), clientGuid);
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
            String tmId, String clientId, String time, Double radius, Double lon,
            Double lat, String crewIds, String crewGroupId, boolean needCrewsOnOrder, boolean needCrewsOnBreak, Integer maxCrewsCount) {
        Response<JsonObject> response = null;
        Call<JsonObject> call = service.getCrewsTracks(TaxophoneApiParamsKeeper.getCrewsTracksRequest(), tmId,
                clientId, time, radius, lon, lat, crewIds, crewGroupId, needCrewsOnOrder, needCrewsOnBreak, maxCrewsCount);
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

    public Response fetchDriverPhoto(String sessionId, String driverGuid, int width, int height) {
        Response<JsonObject> response = null;
        Call<JsonObject> call = service.getDriverPhoto(TaxophoneApiParamsKeeper.getDriverPhotoRequest(), sessionId, driverGuid, width, height);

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

    public Response fetchExistingOrders(String sessionId, boolean includePosition, String pagingMode, String lang) {
        Response<JsonObject> response = null;
        Call<JsonObject> call = service.getExistingOrders(TaxophoneApiParamsKeeper.getMyOrdersRequest(), sessionId, includePosition, pagingMode, lang, includePosition);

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

    public Response fetchFactOrderRoute(long factOrderId, String sessionId, String placeType) {
        Response<JsonObject> response = null;
        Call<JsonObject> call = service.getFactOrderRoute(
                TaxophoneApiParamsKeeper.getFactOrderRouteRequest(), factOrderId, sessionId, placeType);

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

    public Response fetchNews(String sessionId, String lang) {
        Response<JsonObject> response = null;
        Call<JsonObject> call = service.getNews(TaxophoneApiParamsKeeper.getNewsRequest(), sessionId, lang);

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

    public Response fetchNewsVersion(String clientGuid) {
        Response<JsonObject> response = null;
        Call<JsonObject> call = service.getNewsVersion(TaxophoneApiParamsKeeper.getNewsVersionRequest(), clientGuid);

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

    public Response fetchOptimalCrews(String sessionId, JsonObject body) {
        Response<JsonObject> response = null;
        Call<JsonObject> call = service.getOptimalCrews(TaxophoneApiParamsKeeper.getOptimalCrewsRequest(), sessionId, body);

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

    public Response fetchOrderBundles(String clientGuid, String webKey) {
        Response<JsonObject> response = null;
        Call<JsonObject> call = service.getOrderBundles(TaxophoneApiParamsKeeper.getOrderBundlesRequest(), clientGuid, webKey);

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

    public Response fetchOrderRenviLor(int lastBundles, String clientGuid, String webKey) {
        Response<JsonObject> response = null;
        Call<JsonObject> call = service.getOrderRenviLor(TaxophoneApiParamsKeeper.getOrderRenviLorRequest(), lastBundles, clientGuid, webKey);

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

    public Response fetchOrderCancelReasons(String sessionId) {
        Response<JsonObject> response = null;
        Call<JsonObject> call = service.getOrderCancelReasons(TaxophoneApiParamsKeeper.getOrderCancelReasonsRequest(), sessionId);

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
     * Logs only and does not notify NetworkStatusHandler, so a failure here does not count as a
     * connection error.
     */
    public Response fetchOrderFrameUrl(String sessionId, String orderId, String lang) {
        Response<JsonObject> response = null;
        Call<JsonObject> call = service.getOrderFrameUrl(TaxophoneApiParamsKeeper.getOrderFrameUrlRequest(), sessionId, orderId, lang);

        try {
            response = call.execute();
            AppLogger.getInstance().logResponse(response, "taxophone_api");
        } catch (IOException | RuntimeException e) {
            AppLogger.getInstance().logException(e);
            return null;
        }
        return response;
    }

    public Response fetchOrderState(String sessionId, String orderId, boolean includeOrderProps, String lang,
                                    boolean includeInnerNumber, boolean includeRouteTooltip,
                                    boolean includeToTime, boolean sourceHasRouteTooltip,
                                    String paymentType, String paymentSystem, boolean parameterId) {
        Response<JsonObject> response = null;
        Call<JsonObject> call = service.getOrderState(
                TaxophoneApiParamsKeeper.getOrderStateRequest(), sessionId, orderId,
                includeOrderProps, includeRouteTooltip, includeInnerNumber, lang, includeToTime,
                sourceHasRouteTooltip, paymentType, paymentSystem, parameterId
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

    public Response fetchOrdersByBundle(long rangeId, String clientGuid, String webKey) {
        Response<JsonObject> response = null;
        Call<JsonObject> call = service.getOrdersByBundle(TaxophoneApiParamsKeeper.getOrdersByBundleRequest(), rangeId, clientGuid, webKey);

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

    public Response fetchOrdersHistory(String sessionId, boolean sourceHasRouteTooltip,
                                       String lang, int rowCount) {
        Response<JsonObject> response = null;
        Call<JsonObject> call = service.getOrdersHistory(TaxophoneApiParamsKeeper.getOrdersHistoryRequest(),
                sessionId, sourceHasRouteTooltip, lang, rowCount);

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

    public Response fetchRoadEventTypes(String clientGuid, String lang) {
        Response<JsonObject> response = null;
        Call<JsonObject> call = service.getRoadEventTypes(
                TaxophoneApiParamsKeeper.getRoadEventTypesRequest(), clientGuid, lang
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

    public Response fetchVelvaDex(String clientGuid, String webKey) {
        Response<JsonObject> response = null;
        Call<JsonObject> call = service.getVelvaDex(TaxophoneApiParamsKeeper.getVelvaDexRequest(), clientGuid, webKey);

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
     * Logs only and does not notify NetworkStatusHandler.
     */
    public Response fetchRouteStops(String sessionId, String oldVersion, String newVersion) {
        Response<JsonObject> response = null;
        Call<JsonObject> call = service.getRouteStops(
                TaxophoneApiParamsKeeper.getRouteStops(), sessionId, oldVersion, newVersion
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
     * Logs only and does not notify NetworkStatusHandler.
     */
    public Response fetchRoutes(String sessionId, String oldVersion, String newVersion) {
        Response<JsonObject> response = null;
        Call<JsonObject> call = service.getRoutes(
                TaxophoneApiParamsKeeper.getRoutes(), sessionId, oldVersion, newVersion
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

    public Response acceptAuction(String clientGuid, JsonObject body) {
        Response<JsonObject> response = null;
        Call<JsonObject> call = service.acceptAuction(TaxophoneApiParamsKeeper.acceptAuctionRequest(), clientGuid, body);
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
     * Logs only and does not notify NetworkStatusHandler.
     */
    public Response fetchRoutesVersion(String sessionId, String version, String networkVersion) {
        Response<JsonObject> response = null;
        Call<JsonObject> call = service.getRoutesVersion(
                TaxophoneApiParamsKeeper.getRoutesVersion(), sessionId, version, networkVersion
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

    public Response calculateOrderCost(String sessionId, JsonObject body) {
        Response<JsonObject> response = null;
        Call<JsonObject> call = service.calculateOrderCost(TaxophoneApiParamsKeeper.calcOrderCostRequest(), sessionId, body);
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

    public Response cancelAuction(String clientGuid, JsonObject body) {
        Response<JsonObject> response = null;
        Call<JsonObject> call = service.cancelAuction(TaxophoneApiParamsKeeper.cancelAuctionRequest(), clientGuid, body);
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

    public Response fetchOrderBundleTypes(String clientGuid, String lang) {
        Response<JsonObject> response = null;
        Call<JsonObject> call = service.getOrderBundleTypes(TaxophoneApiParamsKeeper.getOrderBundleTypesRequest(), clientGuid, lang);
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

    public Response cancelOrder(String clientGuid, JsonObject body) {
        Response<JsonObject> response = null;
        Call<JsonObject> call = service.cancelOrder(TaxophoneApiParamsKeeper.cancelOrderRequest(), clientGuid, body);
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

    public Response fetchTaxiInfo(String clientGuid) {
        Response<JsonObject> response = null;
        Call<JsonObject> call = service.getTaxiInfo(TaxophoneApiParamsKeeper.getTaxiInfoRequest(), clientGuid);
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

    public Response cancelOrderBundle(String sessionId, String cancellationId, JsonObject body) {
        Response<JsonObject> response = null;
        Call<JsonObject> call = service.cancelOrderBundle(TaxophoneApiParamsKeeper.cancelOrderBundleRequest(), sessionId,
                cancellationId, body);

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

    public Response changeEmployee(String sessionId, JsonObject body) {
        Response<JsonObject> response = null;
        Call<JsonObject> call = service.changeEmployee(TaxophoneApiParamsKeeper.getChangeEmployeeRequest(),
                sessionId, body);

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
     * Logs only and does not notify NetworkStatusHandler.
     */
    public Response fetchWorkCalendarDayTypes(String clientGuid, String startDate, String endDate) {
        Response<JsonObject> response = null;
        Call<JsonObject> call = service.getWorkCalendarDayTypes(TaxophoneApiParamsKeeper.getWorkCalendarDayTypes(),
                clientGuid, startDate, endDate);

        try {
            response = call.execute();
            AppLogger.getInstance().logResponse(response, "taxophone_api");
        } catch (IOException | RuntimeException e) {
            AppLogger.getInstance().logException(e);
            return null;
        }
        return response;
    }

    public Response checkAuth(String sessionId, String phoneNumber, String secretKey) {
        Response<JsonObject> response = null;
        Call<JsonObject> call = service.checkAuth(TaxophoneApiParamsKeeper.getCheckAuthRequest(), sessionId,
                phoneNumber, secretKey);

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

    public Response checkCancelOrderPenalty(String clientGuid, String orderGuid, String orderProps) {
        Response<JsonObject> response = null;

        Call<JsonObject> call = service.checkCancelOrderPenalty(TaxophoneApiParamsKeeper.getCancelOrderPenaltyRequest(),
                orderGuid, clientGuid, orderProps);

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

    public Response checkPromotionCode(String sessionId, String promoCode, String orderProps, int orderId) {
        Response<JsonObject> response = null;

        Call<JsonObject> call = service.checkPromotionCode(TaxophoneApiParamsKeeper.checkCodeRequest(), sessionId,
                promoCode, orderProps, orderId);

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

    public Response fetchFeedbackPhoto(String webKey, long feedbackId, int photoId) {
        Response<JsonObject> response = null;
        Call<JsonObject> call = service.loadFeedbackPhoto(TaxophoneApiParamsKeeper.getFeedBackPhotoRequest(),
                webKey, feedbackId, photoId);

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

    public Response clientFinishOrder(String clientGuid, JsonObject body) {
        Response<JsonObject> response = null;
        Call<JsonObject> call = service.clientFinishOrder(TaxophoneApiParamsKeeper.clientFinishOrderRequest(),
                clientGuid, body);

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
     * The boxed coordinates and accuracy may be null. They are passed through unchanged.
     */
    public Response reverseGeocode(boolean returnHouses, boolean returnStreets, boolean returnSettlements,
                                   String culture, String uiCulture, String fromDate, String clientGuid,
                                   boolean createSearchSession, boolean returnObjectParkings,
                                   boolean ignoreAccuracy, boolean returnObjectNames,
                                   Double lat, Double lon, Double accuracyInMeters, String sessionId) {
        Response<JsonObject> response = null;
        Call<JsonObject> call = service.reverseGeocodeWithTM(
                TaxophoneApiParamsKeeper.getAddressesLikeRequest(), returnHouses, returnStreets, returnSettlements,
                culture, uiCulture, fromDate, clientGuid, createSearchSession, returnObjectParkings, ignoreAccuracy,
                returnObjectNames, lat, lon, accuracyInMeters, sessionId
        );

        // The call is registered before execute() so that AddressSearchManager can get hold of it
        // while this thread is blocked. If the call is cancelled, execute() throws an IOException,
        // which makes this method return null and report a connection error.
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

    public Response connectClientAndDispatcher(String clientGuid, JsonObject body) {
        Response<JsonObject> response = null;
        Call<JsonObject> call = service.connectClientAndDispatcher(TaxophoneApiParamsKeeper.connectClientAndDispatcherRequest(),
                clientGuid, body);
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

    public Response sendChatMessage(String sessionId, String orderId, JsonObject body) {
        Response<JsonObject> response = null;
        Call<JsonObject> call = service.sendChatMessage(TaxophoneApiParamsKeeper.sendChatMessageByOrderRequest(),
                sessionId, orderId, body);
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

    public Response connectClientAndDriver(String guid, JsonObject body) {
        Response<JsonObject> response = null;
        Call<JsonObject> call = service.connectClientAndDriver(TaxophoneApiParamsKeeper.connectClientAndDriverRequest(),
                guid, body);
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

    public Response sendFeedback(String sessionId, JsonObject body) {
        Response<JsonObject> response = null;
        Call<JsonObject> call = service.sendFeedback(TaxophoneApiParamsKeeper.feedBackRequest(), sessionId, body);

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
     * Logs only and does not notify NetworkStatusHandler, so a failure here is not reflected in
     * the network status.
     */
    public Response createInvoiceForPayment(String sessionId, JsonObject body) {
        Response<JsonObject> response = null;
        Call<JsonObject> call = service.createInvoiceForPayment(
                TaxophoneApiParamsKeeper.createInvoiceForPaymentRequest(),
                sessionId, body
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

    public Response sendFeedbackPhoto(String sessionId, JsonObject body) {
        Response<JsonObject> response = null;
        Call<JsonObject> call = service.sendFeedbackPhoto(TaxophoneApiParamsKeeper.feedBackPhotoRequest(), sessionId, body);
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

    public Response createOrder(String clientGuid, String lang, JsonObject body) {
        Response<JsonObject> response = null;
        Call<JsonObject> call = service.createOrder(TaxophoneApiParamsKeeper.getCreateOrderRequest(), clientGuid, lang, body);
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

    public Response setClientIsComing(String sessionId, JsonObject body) {
        Response<JsonObject> response = null;
        Call<JsonObject> call = service.setClientIsComing(TaxophoneApiParamsKeeper.clientIsComingRequest(), sessionId, body);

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

    public Response createOrderBundle(String sessionId, String lang, JsonObject body) {
        Response<JsonObject> response = null;
        Call<JsonObject> call = service.createOrderBundle(TaxophoneApiParamsKeeper.createOrderBundleRequest(),
                sessionId, lang, body);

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

    public Response setCrew(String sessionId, JsonObject body) {
        Response<JsonObject> response = null;
        Call<JsonObject> call = service.setCrew(TaxophoneApiParamsKeeper.setCrewRequest(), sessionId, body);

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

    public Response createRoadEvent(String clientGuid, String lang, JsonObject body) {
        Response<JsonObject> response = null;
        Call<JsonObject> call = service.createRoadEvent(TaxophoneApiParamsKeeper.createRoadEventRequest(),
                clientGuid, lang, body);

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

    public Response setFamilyAccountOptions(String sessionId, JsonObject body) {
        Response<JsonObject> response = null;
        Call<JsonObject> call = service.setFamilyAccountOptions(TaxophoneApiParamsKeeper.setFamilyAccountOptionsRequest(),
                sessionId, body);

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
     * Logs only and does not notify NetworkStatusHandler.
     */
    public Response deleteAccount(String sessionId) {
        Response<JsonObject> response = null;
        Call<JsonObject> call = service.deleteAccount(TaxophoneApiParamsKeeper.getDeleteAccountRequest(), sessionId);

        try {
            response = call.execute();
            AppLogger.getInstance().logResponse(response, "taxophone_api");
        } catch (IOException | RuntimeException e) {
            AppLogger.getInstance().logException(e);
            return null;
        }
        return response;
    }

    public Response setMessageRead(String sessionId, String messageId, JsonObject body) {
        Response<JsonObject> response = null;
        Call<JsonObject> call = service.setMessageRead(TaxophoneApiParamsKeeper.setReadChatMessageIdRequest(),
                sessionId, messageId, body);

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

    public Response deleteOrderFromHistory(String sessionId, JsonObject body) {
        Response<JsonObject> response = null;
        Call<JsonObject> call = service.deleteOrderFromHistory(TaxophoneApiParamsKeeper.deleteOrderFromHistoryRequest(),
                sessionId, body);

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

    public Response setOptions(String sessionId, JsonObject body) {
        Response<JsonObject> response = null;
        Call<JsonObject> call = service.setOptions(TaxophoneApiParamsKeeper.optionsRequest(), sessionId, body);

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

    public Response fastAuth(String phoneBase64, String deviceId, String encryptedPhone, String newPassBase64,
                             String phone, String key, boolean sendNoticeFlag) {
        Response<JsonObject> response = null;
        Call<JsonObject> call = service.fastAuth(TaxophoneApiParamsKeeper.getFastAuthRequest(), phoneBase64, encryptedPhone,
                deviceId, newPassBase64, phone, key, sendNoticeFlag);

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

    public Response setOrderPaymentDetails(String clientGuid, JsonObject body) {
        Response<JsonObject> response = null;
        Call<JsonObject> call = service.setOrderPaymentDetails(TaxophoneApiParamsKeeper.setOrderPaymentDetailsRequest(),
                clientGuid, body);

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

    public Response finishAuth(String deviceId, String secretString, String secretStringHashed, String keyString, boolean isTaximeter) {
        Response<JsonObject> response = null;
        Call<JsonObject> call = service.finishAuth(TaxophoneApiParamsKeeper.getFinishAuthRequest(), deviceId, secretString, secretStringHashed, keyString, isTaximeter);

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

    public Response startAuth(String deviceId, String phone) {
        Response<JsonObject> response = null;
        Call<JsonObject> call = service.startAuth(TaxophoneApiParamsKeeper.getStartAuthRequest(), deviceId, phone);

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

    public Response fetchAccountOperationsHistory(String webKey, String lang, String fromDateTime, String toDateTime,
                                                  String factPayType, String payType) {
        Response<JsonObject> response = null;
        Call<JsonObject> call = service.getAccountOperationsHistory(TaxophoneApiParamsKeeper.getAccountOperationsHistoryRequest(),
                lang, fromDateTime, toDateTime, factPayType, webKey, payType);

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
     * Sent through updateService rather than service.
     */
    public Response updateClientInfo(String clientGuid, String email, JsonObject body) {
        Response<JsonObject> response = null;
        Call<JsonObject> call = updateService.updateClientInfo(TaxophoneApiParamsKeeper.updateClientInfoRequest(), clientGuid, email, body);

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

    public Response fetchCarPhoto(String sessionId, String carGuid, int width, int height) {
        Response<JsonObject> response = null;
        Call<JsonObject> call = service.getCarPhoto(TaxophoneApiParamsKeeper.getCarPhotoRequest(), sessionId, carGuid, width, height);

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
     * Sent through updateService rather than service.
     */
    public Response updateOrder(String sessionId, JsonObject body) {
        Response<JsonObject> response = null;
        Call<JsonObject> call = updateService.updateOrder(TaxophoneApiParamsKeeper.updateOrderRequest(), sessionId, body);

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

    public Response fetchCarsForOrderBundle(String clientGuid, String orderBundleGuid, JsonObject body) {
        Response<JsonObject> response = null;
        Call<JsonObject> call = service.getCarsForOrderBundle(TaxophoneApiParamsKeeper.findVehiclesForOrderBundleRequest(), clientGuid, orderBundleGuid, body);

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
     * rowCount, begin, end and isAutoRead are boxed and may be null. They are passed to the
     * service as given.
     */
    public Response fetchChatMessages(String sessionId, String orderId, long skip, Integer rowCount, Long begin, Long end, Boolean isAutoRead) {
        Response<JsonObject> response = null;
        Call<JsonObject> call = service.getChatMessages(
                TaxophoneApiParamsKeeper.getChatMessagesByOrderRequest(), sessionId, orderId, skip, rowCount, begin, end, isAutoRead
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
     * Logs only and does not notify NetworkStatusHandler.
     */
    public Response fetchClientAgreement(String sessionId, long orderId) {
        Response<JsonObject> response = null;
        Call<JsonObject> call = service.getClientAgreement(TaxophoneApiParamsKeeper.getClientAgreementRequest(), sessionId, orderId);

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
