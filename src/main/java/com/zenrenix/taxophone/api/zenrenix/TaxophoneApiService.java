/*
 * Maps the taxi service client API: geocoding, authorization, order creation and tracking, crews
 * and their photos, fares, promo codes, news, chat, road events, order bundles and account
 * deletion. Every method takes its target address through @Url, so the caller builds each endpoint
 * URL, and Retrofit ignores its base URL when that address is absolute. Identity travels in
 * headers: X-Auth for the session token, X-Application-Id for the app, and X-TM-Key and
 * X-Group-Key where the server needs them. Each method returns an unstarted Call of a Gson
 * JsonObject that the caller parses.
 */
package com.zenrenix.taxophone.api.zenrenix;

import com.google.gson.JsonObject;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Query;
import retrofit2.http.Url;

/**
 * Retrofit's query and header handling sets the rules here. A null String, Double, Integer, Long
 * or Boolean argument drops its query parameter or header. Primitive boolean, int and long
 * arguments are always sent, with false becoming the text "false".
 */
public interface TaxophoneApiService {

    //Geocoding
    @POST
    Call<JsonObject> forwardGeocodeWithTM(@Url String url,
                                          @Body JsonObject requestBody);

    //    Reverse geocoding
    @GET
    Call<JsonObject> reverseGeocodeWithTM(@Url String url,
                                          @Query("get_streets") boolean getStreets,
                                          @Query("get_points") boolean getPoints,
                                          @Query("get_houses") boolean getHouses,
                                          @Query("street") String street,
                                          @Query("house") String house,
                                          @Query("city") String city,
                                          @Query("max_addresses_count") String maxAddressesCount,
                                          @Query("search_in_google") boolean searchInGoogle,
                                          @Query("search_in_tm") boolean searchInTm,
                                          @Query("search_in_2gis") boolean searchIn2Gis,
                                          @Query("search_in_mapmd") boolean searchInMapmd,
                                          @Query("lat") Double lat,
                                          @Query("lon") Double lon,
                                          @Query("radius") Double radius,
                                          @Query("place_id") String placeId);
    //    Job
    @GET
    Call<JsonObject> getNews(@Url String baseUrl,
                             @Query("news_ids") String queueForString,
                             @Header("X-Auth") String auth);

    /**
     * Picks a feedback photo by order id and photo number. Both are primitives, so a call for
     * order 15 and photo 2 always adds order_id=15&number=2.
     */
    @GET
    Call<JsonObject> loadFeedbackPhoto(@Url String baseUrlGetFeedbackPhotoFile,
                                       @Header("X-Auth") String auth,
                                       @Query("order_id") long orderId,
                                       @Query("number") int number);

    /**
     * Needs both the X-Auth token and the order id, which is sent as a long.
     */
    @GET
    Call<JsonObject> getClientAgreement(@Url String baseUrlClientAgreement,
                                        @Header("X-Auth") String auth,
                                        @Query("order_id") long orderId);

    /**
     * Sends both X-Auth and X-TM-Key; a null token or key omits that header rather than sending an
     * empty one.
     */
    @GET
    Call<JsonObject> getFactOrderRoute(@Url String url,
                                       @Query ("order_id") long orderId,
                                       @Header("X-Auth") String authToken,
                                       @Header("X-TM-Key") String tmId);
    /**
     * Width and height are ints and always appear in the query, e.g. width=200&height=150.
     */
    @GET
    Call<JsonObject> getCarPhoto(@Url String baseUrlGetCarPhotoFile,
                                 @Header("X-Auth") String auth,
                                 @Query("car_id") String carId,
                                 @Query("width") int width,
                                 @Query("height") int height);

    /**
     * Uses the same query layout as getCarPhoto, with crew_id in place of car_id.
     */
    @GET
    Call<JsonObject> getCrewPhoto(@Url String baseUrlGetCrewPhotoFile,
                                  @Header("X-Auth") String auth,
                                  @Query("crew_id") String crewId,
                                  @Query("width") int width,
                                  @Query("height") int height);

    /**
     * Same as getCrewPhoto but keyed by driver_id.
     */
    @GET
    Call<JsonObject> getDriverPhoto(@Url String baseUrlGetCrewPhotoFile,
                                 @Header("X-Auth") String auth,
                                 @Query("driver_id") String driverId,
                                 @Query("width") int width,
                                 @Query("height") int height);

    /**
     * Takes just the token; unlike getNews, it sends no id list.
     */
    @GET
    Call<JsonObject> getNewsVersion(@Url String baseUrlNewsGetNewsVersion,
                                    @Header("X-Auth") String auth);

    //Auth
    @GET
    Call<JsonObject> fastAuth(@Url String baseUrlStartAuthorization,
                              @Header("X-Application-Id") String appId,
                              @Query("name") String clientName,
                              @Query("phone") String clientPhone,
                              @Query("verify_disabled") String verifyDisable,
                              @Query("email") String clientEmail,
                              @Query("birthday") String clientBirthday,
                              @Query("use_email_informing") boolean emailInform);

    /**
     * Posts options in a JSON body with only X-Application-Id and no X-Auth header.
     */
    @POST
    Call<JsonObject> setOptions(@Url String baseUrlStartAuthorization,
                                @Header("X-Application-Id") String appId,
                                @Body JsonObject requestBody);

    /**
     * The only authorization call with neither X-Auth nor X-Application-Id; it sends just name and
     * phone.
     */
    @GET
    Call<JsonObject> startAuth(@Url String baseUrlStartAuthorization,
                               @Query("name") String name,
                               @Query("phone") String phone);

    /**
     * The entered code goes in the code query parameter. use_email_informing is primitive and
     * always sent, while a null email is dropped.
     */
    @GET
    Call<JsonObject> finishAuth(@Url String baseUrlStartAuthorization,
                                @Header("X-Application-Id") String appId,
                                @Query("phone") String phone,
                                @Query("code") String clientPin,
                                @Query("email") String clientEmail,
                                @Query("use_email_informing") boolean emailInform);

    /**
     * Sends both the X-Auth token and X-Application-Id, plus the phone as a query parameter.
     */
    @GET
    Call<JsonObject> checkAuth(@Url String baseUrlCheckAuth,
                               @Header("X-Auth") String authCode,
                               @Header("X-Application-Id") String appId,
                               @Query("phone") String phone);

    //Cost calcs
    @POST
    Call<JsonObject> calculateOrderCost(@Url String baseUrlProfile,
                                        @Header("X-Auth") String auth,
                                        @Body JsonObject request);


    //Promo codes
    @GET
    Call<JsonObject> checkPromotionCode(@Url String baseUrlWorkTime,
                                        @Header("X-Auth") String auth,
                                        @Header("X-Application-Id") String appId,
                                        @Query("code") String clientCode,
                                        @Query("client_id") int clientId);

    /**
     * Posts family account settings with the X-Auth token only.
     */
    @POST
    Call<JsonObject> setFamilyAccountOptions(@Url String baseUrlWorkTime,
                                             @Header("X-Auth") String auth,
                                             @Body JsonObject requestBody);

    /**
     * order_ids is a single string, so a caller wanting several orders must join them itself. The
     * two booleans are always sent.
     */
    @GET
    Call<JsonObject> getExistingOrders(@Url String baseUrl,
                                       @Header("X-Auth") String clientToken,
                                       @Query("only_taxophone_orders") boolean onlyTaxophoneOrders,
                                       @Query("order_ids") String orderIds,
                                       @Query("vtm_key") String vtmKey,
                                       @Query("need_route") boolean needRoute);

    /**
     * The six booleans are primitives and always reach the server. order_id, crew_track_time,
     * orders_count_order_ids and vtm_key are strings that vanish from the query when null, so a
     * call with only an order id still sends every flag.
     */
    @GET
    Call<JsonObject> getOrderState(@Url String baseUrlOrderState,
                                   @Header("X-Auth") String clientToken,
                                   @Query("order_id") String orderId,
                                   @Query("need_feed_back") boolean needFeedBack,
                                   @Query("need_route_to_source_address") boolean needRouteToSourceAddress,
                                   @Query("need_route") boolean needRoute,
                                   @Query("crew_track_time") String crewTrackTime,
                                   @Query("need_orders_count") boolean needOrdersCount,
                                   @Query("orders_count_only_taxophone_orders") boolean ordersCountOnlyTaxophoneOrders,
                                   @Query("orders_count_order_ids") String ordersCountOrderIds,
                                   @Query("vtm_key") String vtmKey,
                                   @Query("need_route_to_dest_address") boolean needRouteToDestAddress);

    //    Routes
    @GET
    Call<JsonObject> getRoutes(@Url String baseUrlRoutes,
                               @Header("X-Auth") String clientToken,
                               @Header("X-TM-Key") String tmId,
                               @Header("X-Group-Key") String group);

    /**
     * Shares the three headers of getRoutes; only the address differs.
     */
    @GET
    Call<JsonObject> getRoutesVersion(@Url String baseUrlRoutesVersion,
                                      @Header("X-Auth") String clientToken,
                                      @Header("X-TM-Key") String tmId,
                                      @Header("X-Group-Key") String group);

    /**
     * Uses the same X-Auth, X-TM-Key and X-Group-Key headers as the other route calls.
     */
    @GET
    Call<JsonObject> getRouteStops(@Url String baseUrlStops,
                                   @Header("X-Auth") String clientToken,
                                   @Header("X-TM-Key") String tmId,
                                   @Header("X-Group-Key") String group);

    /**
     * Takes no header or query at all, so everything the server needs must be in the URL.
     */
    @GET
    Call<JsonObject> getRequirements(@Url String baseUrlRequirements);

    /**
     * orders_count is an int and is always sent, so passing 0 sends orders_count=0.
     */
    @GET
    Call<JsonObject> getOrdersHistory(@Url String baseUrlOrdersHistory,
                                      @Header("X-Auth") String clientToken,
                                      @Query("only_taxophone_orders") boolean onlyTaxophoneOrders,
                                      @Query("vtm_key") String vtmKey,
                                      @Query("orders_count") int history_count);


    /**
     * Paging uses the limit and offset strings; the client id query parameter is filled from the
     * argument named priviTec.
     */
    @GET
    Call<JsonObject> getAccountOperationsHistory(@Url String baseUrlWorkTime,
                                                 @Query("account_kind") String accountKind,
                                                 @Query("client_id") String priviTec,
                                                 @Query("limit") String limit,
                                                 @Query("offset") String offset,
                                                 @Header("X-Auth") String authCode,
                                                 @Header("X-TM-Key") String tmId);

    /**
     * A plain GET with nothing but the address.
     */
    @GET
    Call<JsonObject> getServerTime(@Url String baseUrlServerTime);

    @GET
    Call<JsonObject> getCrewsCoords(@Url String baseUrlCrewsCoords,
                                    @Header("X-Auth") String clientToken);

    /**
     * The X-Auth header is filled from the argument named clientId. time, lat, lon, radius,
     * crew_ids, crew_group_id and max_crews_count all drop out when null, while the two need_crews
     * flags are always sent.
     */
    @GET
    Call<JsonObject> getCrewsTracks(@Url String baseUrlCrewsTracks,
                                    @Header("X-TM-Key") String tmId,
                                    @Header("X-Auth") String clientId,
                                    @Query("time") String time,
                                    @Query("radius") Double radius,
                                    @Query("lon") Double lon,
                                    @Query("lat") Double lat,
                                    @Query("crew_ids") String crewIds,
                                    @Query("crew_group_id") String crewGroupId,
                                    @Query("need_crews_on_order") boolean need_crews_in_order,
                                    @Query("need_crews_on_break") boolean need_crews_on_break,
                                    @Query("max_crews_count") Integer ma_crews_count);

    /**
     * Sends no header, only the address.
     */
    @GET
    Call<JsonObject> getCustomization(@Url String baseUrlCustomization);

    /**
     * Identifies the taxi only by X-TM-Key, with no session token.
     */
    @GET
    Call<JsonObject> getTaxiInfo(@Url String baseUrlGetTaxiInfo, @Header("X-TM-Key") String tmId);

    /**
     * client_id is an int and always sent; X-Auth carries the session token.
     */
    @GET
    Call<JsonObject> getClientPromoCodes(@Url String baseUrlCoordinates,
                                         @Header("X-Auth") String clientToken,
                                         @Query("client_id") int clientId);

    /**
     * Pairs the order id query with X-Auth and X-Group-Key rather than X-TM-Key.
     */
    @GET
    Call<JsonObject> getOrderFrameUrl(@Url String baseUrlGetOrderFrameUrl,
                                      @Query("order_id") String orderId,
                                      @Header("X-Auth") String clientToken,
                                      @Header("X-Group-Key") String groupKey);

    /**
     * Reads client data with only the X-Auth header.
     */
    @GET
    Call<JsonObject> getClientInfo(@Url String baseUrlGetClientInfo, @Header("X-Auth") String authCode);

    /**
     * Sends nothing beyond the address.
     */
    @GET
    Call<JsonObject> getCrewGroups(@Url String baseUrlGetCrewGroups);

    /**
     * Needs all three headers: X-Auth, X-TM-Key and X-Group-Key.
     */
    @GET
    Call<JsonObject> getWorkCalendarDayTypes(@Url String baseUrlGetWorkCalendarDayTypes,
                                             @Header("X-Auth") String authCode,
                                             @Header("X-TM-Key") String tmId,
                                             @Header("X-Group-Key") String groupKey);


    /**
     * The bundle type and bundle lookups send X-Auth and X-TM-Key with no query.
     */
    @GET
    Call<JsonObject> getOrderBundleTypes(@Url String baseUrlGetOrderBundleTypes,
                                         @Header("X-Auth") String authCode,
                                         @Header("X-TM-Key") String tmId);

    @GET
    Call<JsonObject> getOrderBundles(@Url String baseUrlGetOrderBundles,
                                     @Header("X-Auth") String authCode,
                                     @Header("X-TM-Key") String tmId);

    /**
     * order_bundle_id is a long, so it is always sent.
     */
    @GET
    Call<JsonObject> getOrdersByBundle(@Url String baseUrlGetOrdersByBundle,
                                       @Query ("order_bundle_id") long orderBundleId,
                                       @Header("X-Auth") String authCode,
                                       @Header("X-TM-Key") String tmId);

    /**
     * Sends X-Auth and X-TM-Key with no query; getRoadEventTypes below uses the same headers.
     */
    @GET
    Call<JsonObject> getVelvaDex(@Url String baseUrlGetVelvaDex,
                                   @Header("X-Auth") String authCode,
                                   @Header("X-TM-Key") String tmId);

    /**
     * Type list used to read the results of getVelvaDex.
     */
    @GET
    Call<JsonObject> getRoadEventTypes(@Url String baseUrlGetRoadEventTypes,
                                       @Header("X-Auth") String authCode,
                                       @Header("X-TM-Key") String tmId);

    /**
     * Paging is optional: messages_count, the greater-than and lesser-than ids and
     * need_get_client_messages are boxed, so passing null leaves them out, while order_id is a
     * long and always sent. For example, a count of 20 with a greater-than id of 500 and nulls
     * elsewhere yields only order_id, messages_count=20 and get_messages_greater_than_id=500.
     */
    @GET
    Call<JsonObject> getChatMessages(@Url String baseUrlGetChatMessages,
                                     @Header("X-Auth") String authCode,
                                     @Header("X-TM-Key") String tmId,
                                     @Query("order_id") long orderId,
                                     @Query("messages_count") Integer messages_count,
                                     @Query("get_messages_greater_than_id") Long get_messages_greater_than_id,
                                     @Query("get_messages_lesser_than_id") Long get_messages_lesser_than_id,
                                     @Query("need_get_client_messages") Boolean need_get_client_messages);

    /**
     * Posts a message body with the same X-Auth and X-TM-Key headers as getChatMessages.
     */
    @POST
    Call<JsonObject> sendChatMessage(@Url String baseUrlSendChatMessage,
                                     @Header("X-Auth") String authCode,
                                     @Header("X-TM-Key") String tmId,
                                     @Body JsonObject request);

    /**
     * Posts a JSON request with X-Auth only.
     */
    @POST
    Call<JsonObject> getOptimalCrews(@Url String baseUrlGetOptimalCrews,
                                     @Header("X-Auth") String authCode,
                                     @Body JsonObject request);

    /**
     * order_bundles_count is an int and always sent.
     */
    @GET
    Call<JsonObject> getOrderRenviLor(@Url String baseUrlGetOrderRenviLor,
                                                   @Query ("order_bundles_count") int order_bundles_count,
                                                   @Header("X-Auth") String clientToken,
                                                   @Header("X-TM-Key") String tmId);

    /**
     * No header or query parameter.
     */
    @GET
    Call<JsonObject> getGarlaVex(@Url String baseUrlGarlaVex);

    /**
     * Needs only the X-Auth token.
     */
    @GET
    Call<JsonObject> getOrderCancelReasons(@Url String baseUrlGetOrderCancelReasons, @Header("X-Auth") String clientToken);

    //Orders
    @POST
    Call<JsonObject> acceptAuction(@Url String baseUrlAcceptAuction, @Header("X-Auth") String authToken, @Body JsonObject requestBody);

    /**
     * Like acceptAuction, this and the order actions below take a caller-supplied URL, the X-Auth
     * token and a JSON body that is posted as given.
     */
    @POST
    Call<JsonObject> cancelAuction(@Url String baseUrlCancelAuction, @Header("X-Auth") String authToken, @Body JsonObject requestBody);

    @POST
    Call<JsonObject> cancelOrder(@Url String baseUrlCancelOrder, @Header("X-Auth") String authToken, @Body JsonObject requestBody);

    @POST
    Call<JsonObject> changeEmployee(@Url String baseUrlChangeEmployee, @Header("X-Auth") String authToken, @Body JsonObject requestBody);

    @POST
    Call<JsonObject> clientFinishOrder(@Url String baseUrlClientFinishOrder, @Header("X-Auth") String authToken, @Body JsonObject requestBody);

    @POST
    Call<JsonObject> connectClientAndDispatcher(@Url String baseUrlConnectClientAndDispatcher, @Header("X-Auth") String authToken, @Body JsonObject requestBody);

    @POST
    Call<JsonObject> setClientIsComing(@Url String baseUrlSetClientIsComing, @Header("X-Auth") String authToken, @Body JsonObject requestBody);

    @POST
    Call<JsonObject> connectClientAndDriver(@Url String baseUrlClientToDriver, @Header("X-Auth") String authToken, @Body JsonObject requestBody);

    @POST
    Call<JsonObject> createInvoiceForPayment(@Url String baseUrlСreateInvoiceForPayment, @Header("X-Auth") String authToken, @Body JsonObject requestBody);

    /**
     * Besides X-Auth, sends the caller's duplicate-lock header, which createOrderBundle is the
     * only other method to carry; a null value omits it. Retrying through clone reuses the same
     * duplicate-lock value.
     */
    @POST
    Call<JsonObject> createOrder(@Url String baseUrlCreateOrder, @Header("X-Auth") String authToken, @Header("duplicate-lock") String duplicateLock, @Body JsonObject requestBody);

    /**
     * Removing an order from history is a POST with a JSON body, not a DELETE.
     */
    @POST
    Call<JsonObject> deleteOrderFromHistory(@Url String baseUrlCreateOrder, @Header("X-Auth") String authToken, @Body JsonObject requestBody);

    /**
     * The bundle car lookup and bundle cancel add X-TM-Key, which createOrderBundle lacks.
     */
    @POST
    Call<JsonObject> getCarsForOrderBundle(@Url String baseUrlCreateOrderBundle, @Header("X-Auth") String authToken, @Header("X-TM-Key") String tmId, @Body JsonObject requestBody);

    @POST
    Call<JsonObject> cancelOrderBundle(@Url String baseUrlCreateOrderBundle, @Header("X-Auth") String authToken, @Header("X-TM-Key") String tmId, @Body JsonObject requestBody);

    /**
     * Carries the duplicate-lock header like createOrder, but has no X-TM-Key, unlike the other
     * bundle posts.
     */
    @POST
    Call<JsonObject> createOrderBundle(@Url String baseUrlCreateOrderBundle, @Header("X-Auth") String authToken, @Header("duplicate-lock") String duplicateLock, @Body JsonObject requestBody);

    @POST
    Call<JsonObject> updateOrder(@Url String baseUrlUpdateOrder, @Header("X-Auth") String authToken, @Body JsonObject requestBody);

    /**
     * Feedback goes as a JSON body; photos go separately through sendFeedbackPhoto.
     */
    @POST
    Call<JsonObject> sendFeedback(@Url String baseUrlUpdateOrder, @Header("X-Auth") String authToken, @Body JsonObject requestBody);

    @POST
    Call<JsonObject> setCrew(@Url String baseUrlSetCrew, @Header("X-Auth") String authToken, @Body JsonObject requestBody);

    @POST
    Call<JsonObject> setOrderPaymentDetails(@Url String baseUrlSetOrderPaymentDetails, @Header("X-Auth") String authToken, @Body JsonObject requestBody);

    /**
     * The photo travels inside the JSON body, not as a multipart part.
     */
    @POST
    Call<JsonObject> sendFeedbackPhoto(@Url String baseSendFeedbackPhotoFile,
                                       @Header("X-Auth") String authToken,
                                       @Body JsonObject requestBody);

    /**
     * Writes client data with X-TM-Key as well as X-Auth, while getClientInfo reads with X-Auth
     * alone.
     */
    @POST
    Call<JsonObject> updateClientInfo(@Url String baseUrlClientInfo,
                                      @Header("X-Auth") String authToken,
                                      @Header("X-TM-Key") String tmId,
                                      @Body JsonObject requestBody);

    /**
     * Marks a message read through a JSON body, with X-Auth and X-TM-Key.
     */
    @POST
    Call<JsonObject> setMessageRead(@Url String baseUrlMessage,
                                    @Header("X-Auth") String authToken,
                                    @Header("X-TM-Key") String tmId,
                                    @Body JsonObject request);

    /**
     * Sends the order id as a query string, with X-Auth and X-TM-Key.
     */
    @GET
    Call<JsonObject> checkCancelOrderPenalty(@Url String backupCancelOrderPenalty,
                                             @Query("order_id") String id,
                                             @Header("X-Auth") String authToken,
                                             @Header("X-TM-Key") String tmId);

    /**
     * Posts a new road event with the same headers as getRoadEventTypes.
     */
    @POST
    Call<JsonObject> createRoadEvent(@Url String baseUrlCreateRoadEvent,
                                     @Header("X-Auth") String authToken,
                                     @Header("X-TM-Key") String tmId,
                                     @Body JsonObject requestBody);

    /**
     * Posts with no body and only the X-Auth token; Retrofit sends the POST with an empty request
     * body.
     */
    @POST
    Call<JsonObject> deleteAccount(@Url String baseUrlDeleteAccount,
                                   @Header("X-Auth") String authToken);
}
