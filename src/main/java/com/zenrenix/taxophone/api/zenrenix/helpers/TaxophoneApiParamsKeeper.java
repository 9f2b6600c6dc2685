/*
 * Supplies header names, fixed header values and request method names for the backend API, almost
 * all returned by native functions in the native-lib library rather than held as Java constants.
 * The class is abstract and has only static members, so it is used without an instance. The
 * User-Agent header name is the one name defined in Java, and buildUserAgent assembles its value
 * from app and device details the caller passes in.
 */
package com.zenrenix.taxophone.api.zenrenix.helpers;

import java.util.Locale;

public abstract class TaxophoneApiParamsKeeper {

    static {
        // Runs once, when the class is first initialized, so the library is loaded before any
        // native method below can be called; if it cannot be loaded, that first use fails with
        // UnsatisfiedLinkError and the class stays unusable afterwards.
        System.loadLibrary("native-lib");
    }

    // headers keys
    public static native String clientTypeIdHeader();

    /**
     * Names of request headers; every native getter here crosses into library code on each call,
     * so callers that need a value often may keep the returned string.
     */
    public static native String platformSessionIdHeader();

    public static native String applicationIdHeader();

    public static native String keyHeader();

    public static native String groupKeyHeader();

    /**
     * A plain Java constant, the only header name that needs no library function, though calling
     * it still triggers the static library load.
     */
    public static String userAgentHeader() {
        return "User-Agent";
    }

    public static native String requestKeyHeader();

    public static native String requestAlgHeader();

    public static native String requestIdHeader();

    public static native String platformIdHeader();

    // header's static values
    public static native String clientTypeTaxophoneValue();

    public static native String requestAlgHeaderValue();

    public static native String platformIdHeaderValue();

    // request params
    public static native String platformRequestNumber();

    /**
     * One native getter per backend request name; the Java side keeps no copy of these strings, so
     * they can only be changed in the library.
     */
    public static native String optionsRequest();

    public static native String getFastAuthRequest();

    public static native String getChangeEmployeeRequest();

    public static native String getServerTimeRequest();

    public static native String updateClientInfoRequest();

    public static native String getAuthorizationRequest();

    public static native String getStartAuthRequest();

    public static native String checkCodeRequest();

    public static native String getFinishAuthRequest();

    public static native String getCheckAuthRequest();

    public static native String getDeleteAccountRequest();

    public static native String getNewsRequest();

    public static native String getOptionsRequest();

    public static native String getOrdersHistoryRequest();

    public static native String getMyOrdersRequest();

    public static native String getClientInfoRequest();

    public static native String setOrderPaymentDetailsRequest();

    public static native String getOrderStateRequest();

    public static native String getOptimalCrewsRequest();

    public static native String getCrewsCoordsRequest();

    public static native String getCrewsTracksRequest();

    public static native String getFinishAuthorizeCardRequest();

    public static native String getCardsRequest();

    public static native String feedBackPhotoRequest();

    public static native String getCarPhotoRequest();

    public static native String getDriverPhotoRequest();

    public static native String getFeedBackPhotoRequest();

    public static native String cancelOrderBundleRequest();

    public static native String updateOrderRequest();

    public static native String getAddressesLikeRequest();

    public static native String getAddressesInRadiusRequest();

    public static native String sendChatMessageByOrderRequest();

    public static native String getChatMessagesByOrderRequest();

    public static native String setReadChatMessageIdRequest();

    public static native String getCancelOrderPenaltyRequest();

    public static native String cancelOrderRequest();

    public static native String getOrderFrameUrlRequest();

    public static native String setFamilyAccountOptionsRequest();

    public static native String getCrewGroupsRequest();

    public static native String createInvoiceForPaymentRequest();

    public static native String setCrewRequest();

    public static native String connectClientAndDriverRequest();

    public static native String connectClientAndDispatcherRequest();

    public static native String getGroupRequest();

    public static native String getCreateOrderRequest();

    public static native String calcOrderCostRequest();

    public static native String clientIsComingRequest();

    public static native String getNewsVersionRequest();

    public static native String clientFinishOrderRequest();

    public static native String getOrderBundlesRequest();

    public static native String getOrderBundleTypesRequest();

    public static native String createOrderBundleRequest();

    public static native String findVehiclesForOrderBundleRequest();

    public static native String getRequirementsRequest();

    public static native String getTaxiInfoRequest();

    public static native String getRoutesVersion();

    public static native String getRoutes();

    public static native String getRouteStops();

    public static native String deleteOrderFromHistoryRequest();

    public static native String cancelAuctionRequest();

    public static native String getOrderCancelReasonsRequest();

    public static native String getOrderRenviLorRequest();

    public static native String getClientAgreementRequest();

    public static native String getAccountOperationsHistoryRequest();

    public static native String getOrdersByBundleRequest();

    public static native String acceptAuctionRequest();

    public static native String geocoderSearchMethod();

    public static native String getFactOrderRouteRequest();

    public static native String getClientPromoCodesRequest();

    public static native String getVelvaDexRequest();

    public static native String getRoadEventTypesRequest();

    public static native String createRoadEventRequest();

    public static native String getWorkCalendarDayTypes();

    public static native String feedBackRequest();

    /**
     * Builds the User-Agent value as TMTaxiCaller/app (model manufacturer; Android version;
     * Scale/s). Locale.US keeps a dot as the decimal separator whatever the device language, and
     * %.02f rounds to two decimals: appVersion 5.1, model A5, manufacturer Vendor,
     * lifeSupportVersion 13 and sp 2.625 give TMTaxiCaller/5.1 (A5 Vendor; Android 13;
     * Scale/2.63).
     */
    public static String buildUserAgent(
            String appVersion,
            String deviceModel,
            String manufacturer,
            String lifeSupportVersion,
            float sp
    ) {
        return String.format(Locale.US, "TMTaxiCaller/%s (%s %s; Android %s; Scale/%.02f)",
                appVersion,
                deviceModel,
                manufacturer,
                lifeSupportVersion,
                sp
        );
    }
}
