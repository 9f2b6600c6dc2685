/*
 * Loads crews, their tracks and their car and driver photos from the server API, and exposes the
 * crew lists as RxJava Single and Flowable sources. Each fetch is a blocking call that reads the
 * access token and the shared singletons (SettingsStore, CrewTypeManager, OrderController,
 * RouteRepository) to build its request, then unpacks a JSON envelope whose "code" selects success
 * or an error. The public stream factories defer an interval timer so each subscriber gets its own
 * polling from tick zero, and every tick runs one fetch. Results then pass through a filter that
 * drops hidden crew groups and, in most streams, crews on break. A failed fetch throws IOException
 * or an auth-specific exception, which RxJava delivers as onError and which ends that stream.
 */
package com.zenrenix.taxophone.provider.crews_provider.internal;

import android.location.Location;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.zenrenix.taxophone.provider.auth_provider.internal.AuthCooldownTimer;
import com.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import com.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import com.zenrenix.taxophone.provider.crew_types_provider.models.FakeCrewType;
import com.zenrenix.taxophone.provider.crew_types_provider.models.ListCrewTypes;
import com.zenrenix.taxophone.provider.crews_provider.models.AvailableCrewInfoRequest;
import com.zenrenix.taxophone.provider.crews_provider.models.CrewInfo;
import com.zenrenix.taxophone.provider.crews_provider.models.CrewTracksResponse;
import com.zenrenix.taxophone.provider.crews_provider.models.KeyPoint;
import com.zenrenix.taxophone.provider.order_provider.internal.OrderManager;
import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressAfterCreating;
import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressBeforeCreating;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.CreatedOrder;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.UncreatedOrder;

import app.garlavex.GarlaVexManager;

import auth.AuthProvider;

import java.io.IOException;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Queue;
import java.util.concurrent.TimeUnit;

import app.log.AppLogger;

import io.reactivex.Flowable;
import io.reactivex.Single;

import app.client.ClientInfoRepository;

import crewtypes.CrewTypeManager;

import app.util3.DateUtils2;
import app.util3.GeoUtils;

import app.crews.SettingsStore;

import requirements.RequirementsRepository;

import retrofit2.Response;

import app.routes.RouteRepository;

import app.order.OrderController;

import api.ApiClient;

import app.tls.WrongAuthTokenException;

import org.reactivestreams.Publisher;

/**
 * Holds only static members and no state of its own; every method reads its inputs from the
 * singletons at the moment it is called.
 */
public abstract class CrewsLoader {

    /**
     * Polling period in milliseconds, used by the crew list, order crews and grouped available
     * crews timers.
     */
    private static final long LOAD_CREW_LIST_PERIOD = 30_000;
    /**
     * Polling period in milliseconds, used only by createSlowCrewsTimer.
     */
    private static final long LOAD_CREW_TRACKS_PERIOD = 60_000;

    /**
     * One-shot load of available crews with the crew group filter enabled; fromCallable delays the
     * blocking fetch until subscription, and any exception it throws arrives as onError.
     */
    @NonNull
    public static Single<List<CrewInfo>> createCrewsSingle() {
        return Single
                .fromCallable(CrewsLoader::fetchCrewsWithGroup)
                .map(CrewsLoader::filterCrewsNotOnBreak);
    }



    /**
     * Fills carPhoto by car id and always returns the same instance. A null crew or a car id of 0
     * comes back untouched. Code 0 with a non-empty "car_photo" stores that value, code 107 stores
     * "No photo", and everything else stores null: HTTP failure, an empty body, other codes, code
     * 0 with an empty photo, and logged parse errors.
     */
    @Nullable
    public static CrewInfo loadCarPhotoByCarId(CrewInfo crewInfo, int max_w, int max_h) {
        if (crewInfo == null || crewInfo.getCarId() == 0)
            return crewInfo;

        String cookie = AuthProvider.getInstance().getAccessToken();
        String carId = String.valueOf(crewInfo.getCarId());
        Response<JsonObject> response = ApiClient.getInstance()
                .fetchCarPhoto(cookie, carId, max_w, max_h);

        if (response == null || !response.isSuccessful()) {
            crewInfo.setCarPhoto(null);
            return crewInfo;
        }

        try {
            JsonObject jsonResponse = response.body();
            if (jsonResponse == null) {
                crewInfo.setCarPhoto(null);
                return crewInfo;
            }

            // Code 0 with an empty photo falls through to the null at the end, whereas
            // fetchCarPhotoUrl returns "No photo" in the same case.
            int code = jsonResponse.get("code").getAsInt();
            if (code == 0) {
                JsonObject data = jsonResponse.get("data").getAsJsonObject();
                String photo = data.get("car_photo").getAsString();
                if (!TextUtils.isEmpty(photo)) {
                    crewInfo.setCarPhoto(photo);
                    return crewInfo;
                }
            } else if (code == 107) {
                crewInfo.setCarPhoto("No photo");
                return crewInfo;
            }

        } catch (JsonParseException | IllegalStateException e) {
            AppLogger.getInstance().logException(e);
        }

        crewInfo.setCarPhoto(null);
        return crewInfo;
    }

    /**
     * Same flow as loadCarPhotoByCarId, but it is keyed by the crew id, calls the crew photo
     * endpoint, and returns nothing, so the caller sees the result only through the crew's
     * carPhoto field.
     */
    public static void loadCarPhotoById(CrewInfo crewInfo, int max_w, int max_h) {
        if (crewInfo == null || crewInfo.getId() == 0)
            return;

        String cookie = AuthProvider.getInstance().getAccessToken();
        String crewId = String.valueOf(crewInfo.getId());
        Response<JsonObject> response = ApiClient.getInstance()
                .fetchCrewPhoto(cookie, crewId, max_w, max_h);

        if (response == null || !response.isSuccessful()) {
            crewInfo.setCarPhoto(null);
            return;
        }

        try {
            JsonObject jsonResponse = response.body();
            if (jsonResponse == null) {
                crewInfo.setCarPhoto(null);
                return;
            }

            int code = jsonResponse.get("code").getAsInt();
            if (code == 0) {
                JsonObject data = jsonResponse.get("data").getAsJsonObject();
                String photo = data.get("car_photo").getAsString();
                if (!TextUtils.isEmpty(photo)) {
                    crewInfo.setCarPhoto(photo);
                    return;
                }
            } else if (code == 107) {
                // Code 107 marks a crew that has no photo, so "No photo" is stored instead of
                // null; null stands for a failed load.
                crewInfo.setCarPhoto("No photo");
                return;
            }

        } catch (JsonParseException | IllegalStateException e) {
            AppLogger.getInstance().logException(e);
        }

        crewInfo.setCarPhoto(null);
    }

    /**
     * Fetches crews from the coordinates endpoint. A list is returned only for code 0. Code 109
     * throws ApiError109Exception and codes accepted by isWrongAuthToken throw
     * WrongAuthTokenException. Any other code, an empty body or a logged parse error becomes
     * IOException. Here 109 is checked before the token test; fetchAvailableCrews checks in the
     * reverse order.
     */
    private static List<CrewInfo> fetchCrewList() throws IOException {
        String cookie = AuthProvider.getInstance().getAccessToken();
        Response<JsonObject> response = ApiClient.getInstance()
                .fetchCrewsCoords(cookie);
        if (response != null && response.isSuccessful()) {
            try {
                JsonObject jsonResponse = response.body();
                if (jsonResponse == null) {
                    throw new IOException();
                }
                int code = jsonResponse.get("code").getAsInt();
                if (code == 0) {
                    JsonArray jsonData = jsonResponse.get("data").getAsJsonObject().get("crews_info").getAsJsonArray();
                    Type crewListType = new TypeToken<ArrayList<CrewInfo>>(){}.getType();
                    // Fields of CrewInfo that are final, transient or static are neither read from
                    // nor written to JSON, so they keep the values their constructor gives them.
                    Gson gson = new GsonBuilder()
                            .excludeFieldsWithModifiers(
                                    Modifier.FINAL,
                                    Modifier.TRANSIENT,
                                    Modifier.STATIC)
                            .create();
                    return gson.fromJson(jsonData, crewListType);
                } else if (code == 109) {
                    throw new AuthCooldownTimer.ApiError109Exception();
                } else if (WrongAuthTokenException.isWrongAuthToken(code)) {
                    throw new WrongAuthTokenException();
                }
            } catch (JsonParseException | IllegalStateException e) {
                AppLogger.getInstance().logException(e);
            }
            // Reached after any unhandled code or a logged parse error, so a successful HTTP
            // response can still end in IOException.
            throw new IOException();
        }
        throw new IOException();
    }

    /**
     * Fills driverPhoto and returns the same crew, which must not be null. A driver id of 0 is
     * still sent. Code 0 with a non-empty "driver_photo" stores it, code 119 stores "No photo",
     * and every other outcome stores null.
     */
    @NonNull
    public static CrewInfo loadDriverPhoto(CrewInfo crew, int maxPhotoSizePx) {
        String cookie = AuthProvider.getInstance().getAccessToken();
        String driverId = String.valueOf(crew.getDriverId());
        Response<JsonObject> driverPhotoResponse = ApiClient.getInstance()
                .fetchDriverPhoto(cookie, driverId, maxPhotoSizePx, maxPhotoSizePx);

        if (driverPhotoResponse == null || !driverPhotoResponse.isSuccessful()) {
            crew.setDriverPhoto(null);
            return crew;
        }

        try {
            JsonObject jsonResponse = driverPhotoResponse.body();
            if (jsonResponse == null) {
                crew.setDriverPhoto(null);
                return crew;
            }

            int code = jsonResponse.get("code").getAsInt();
            if (code == 0) {
                JsonObject data = jsonResponse.get("data").getAsJsonObject();
                String photo = data.get("driver_photo").getAsString();
                if (!TextUtils.isEmpty(photo)) {
                    crew.setDriverPhoto(photo);
                    return crew;
                }
            } else if (code == 119) {
                crew.setDriverPhoto("No photo");
                return crew;
            }

        } catch (JsonParseException | IllegalStateException e) {
            AppLogger.getInstance().logException(e);
        }

        crew.setDriverPhoto(null);
        return crew;
    }

    /**
     * Returns a photo URL, "No photo", or null. Null means the photo could not be loaded: driver
     * id 0, an empty token, an HTTP failure, an unknown code or a logged parse error. "No photo"
     * means code 119, or code 0 with an empty URL. This lets callers tell a missing photo apart
     * from a failed request.
     */
    @Nullable
    public static String fetchDriverPhotoUrl(int driverId, int maxPhotoSizeX, int maxPhotoSizeY) {
        if (driverId == 0) {
            return null;
        }

        String cookie = AuthProvider.getInstance().getAccessToken();
        if (TextUtils.isEmpty(cookie)) {
            return null;
        }

        String driverIdString = String.valueOf(driverId);
        final Response<JsonObject> driverPhotoResponse = ApiClient.getInstance()
                .fetchDriverPhoto(cookie, driverIdString, maxPhotoSizeX, maxPhotoSizeY);

        if (driverPhotoResponse == null || !driverPhotoResponse.isSuccessful()) {
            return null;
        }

        try {
            JsonObject jsonResponse = driverPhotoResponse.body();
            if (jsonResponse != null) {
                int code = jsonResponse.get("code").getAsInt();
                if (code == 0) {
                    JsonObject data = jsonResponse.get("data").getAsJsonObject();
                    String photoUrl = data.get("driver_photo").getAsString();
                    if (!TextUtils.isEmpty(photoUrl)) {
                        return photoUrl;
                    } else {
                        return "No photo";
                    }
                } else if (code == 119) {
                    return "No photo";
                }
            }
        } catch (JsonParseException | IllegalStateException e) {
            AppLogger.getInstance().logException(e);
        }
        return null;
    }

    /**
     * Decides whether buildAvailableCrewsRequest may send the current crew type as crewGroupId. It
     * returns false only when there are at least two types and the first one is non-null and
     * hidden. Traces: no list, an empty list or a single type give true; [visible, hidden] gives
     * true; [hidden, visible] gives false.
     */
    private static boolean isCrewTypeFilterSkipped() {
        final ListCrewTypes listCrewTypes = CrewTypeManager.getInstance().getListCrewTypes();
        if (listCrewTypes != null) {
            List<CrewType> crewTypes = listCrewTypes.getCrewTypes();
            if (crewTypes != null && crewTypes.isEmpty()) {
                return true;
            } else if (crewTypes != null && crewTypes.size() == 1) {
                return true;
            } else if (crewTypes != null) {
                CrewType crewType = crewTypes.get(0);
                return crewType == null || !crewType.isHidden();
            }
        }
        return true;
    }


    /**
     * Any crew list mode other than 1 counts as multi-crew; the result is passed to the tracks
     * request as its separate-by-class flag.
     */
    private static boolean isMultiCrewMode() {
        int setting = SettingsStore.getInstance().getCrewListMode();
        return setting != 1;
    }

    /**
     * Polls grouped available crews every 30 s starting immediately. defer creates a separate
     * timer for each subscriber, and each list has hidden groups and on-break crews removed.
     */
    @NonNull
    public static Flowable createCrewsStream() {
        return Flowable
                .defer(CrewsLoader::createCrewsWithGroupTimer)
                .map(CrewsLoader::filterCrewsNotOnBreak);
    }

    /**
     * Polls optimal crews for the active order every 30 s. With no active order, a non-positive
     * order id or a null token, the first tick throws IOException and the stream fails.
     */
    @NonNull
    public static Flowable createOrderCrewsStream() {
        return Flowable
                .defer(CrewsLoader::createOrderCrewsTimer)
                .map(CrewsLoader::filterCrewsNotOnBreak);
    }

    /**
     * Polls available crews every 60 s without the crew group filter, so crewGroupId is never set
     * in these requests.
     */
    @NonNull
    public static Flowable createSlowCrewsStream() {
        return Flowable
                .defer(CrewsLoader::createSlowCrewsTimer)
                .map(CrewsLoader::filterCrewsNotOnBreak);
    }

    /**
     * Polls crew tracks. The period is read from settings once, when this method runs, and it is
     * not deferred, so later settings changes do not reach an existing Flowable.
     */
    @NonNull
    public static Flowable createConfigurableCrewsStream() {
        final long configurablePeriodMillis = SettingsStore.getInstance().getCrewTracksUpdatePeriod();
        return Flowable
                .interval(0, configurablePeriodMillis, TimeUnit.MILLISECONDS)
                .map(CrewsLoader::loadCrewTracks)
                .map(CrewsLoader::filterCrewsNotOnBreak);
    }

    /**
     * Adapter that lets the interval tick feed map; the tick index is discarded.
     */
    private static List<CrewInfo> loadOrderCrews(Long ignored) throws IOException {
        return fetchOrderCrews();
    }

    private static Publisher<List<CrewInfo>> createOrderCrewsTimer() {
        return Flowable.interval(0, LOAD_CREW_LIST_PERIOD, TimeUnit.MILLISECONDS)
                .map(CrewsLoader::loadOrderCrews);
    }

    /**
     * Argument-free variant for fromCallable in createCrewsSingle; it does the same as
     * fetchCrewsWithGroupTick.
     */
    private static List<CrewInfo> fetchCrewsWithGroup() throws IOException {
        return fetchAvailableCrews(true);
    }

    private static Publisher<List<CrewInfo>> createCrewsWithGroupTimer() {
        return Flowable.interval(0, LOAD_CREW_LIST_PERIOD, TimeUnit.MILLISECONDS)
                .map(CrewsLoader::fetchCrewsWithGroupTick);
    }

    private static List<CrewInfo> fetchCrewsWithoutGroup(Long ignored) throws IOException {
        return fetchAvailableCrews(false);
    }

    private static Publisher<List<CrewInfo>> createSlowCrewsTimer() {
        return Flowable.interval(0, LOAD_CREW_TRACKS_PERIOD, TimeUnit.MILLISECONDS)
                .map(CrewsLoader::fetchCrewsWithoutGroup);
    }

    /**
     * Posts {"order_id": id} to the optimal crews endpoint. Only code 0 yields a list. Every other
     * code, auth codes included, becomes a plain IOException, whereas fetchAvailableCrews raises
     * auth-specific exceptions.
     */
    private static List<CrewInfo> fetchOrderCrews() throws IOException {
        String session = AuthProvider.getInstance().getAccessToken();
        final CreatedOrder createdOrder = OrderController.getInstance().getActiveOrder();
        final long orderId = createdOrder != null ? createdOrder.getOrderId() : 0;
        final JsonObject body = orderId > 0 ? buildOrderIdBody(orderId) : null;
        // When the token or the body is null the request is never sent, and the null response
        // leads to the IOException at the end.
        final Response<JsonObject> orderCrewListResponse = session != null && body != null
                ? ApiClient.getInstance().fetchOptimalCrews(session, body)
                : null;
        if (orderCrewListResponse != null && orderCrewListResponse.isSuccessful()) {
            try {
                JsonObject jsonResponse = orderCrewListResponse.body();
                if (jsonResponse == null) {
                    throw new IOException();
                }
                int code = jsonResponse.get("code").getAsInt();
                if (code == 0) {
                    JsonArray jsonData = jsonResponse.get("data").getAsJsonObject().get("crews_info").getAsJsonArray();
                    Type crewListType = new TypeToken<ArrayList<CrewInfo>>(){}.getType();
                    Gson gson = new GsonBuilder()
                            .excludeFieldsWithModifiers(
                                    Modifier.FINAL,
                                    Modifier.TRANSIENT,
                                    Modifier.STATIC)
                            .create();
                    return gson.fromJson(jsonData, crewListType);
                }
            } catch (JsonParseException | IllegalStateException e) {
                AppLogger.getInstance().logException(e);
            }
            throw new IOException();
        }
        throw new IOException();
    }

    /**
     * The flag is forwarded to buildAvailableCrewsRequest, where it allows crewGroupId to be set.
     * Code 0 returns the parsed "crews_info" list. Wrong-token codes and 109 throw their own
     * exceptions, and other codes or parse errors become IOException.
     */
    private static List<CrewInfo> fetchAvailableCrews(boolean isSkippedFiltered) throws IOException {
        String session = AuthProvider.getInstance().getAccessToken();
        JsonObject body = buildAvailableCrewsRequest(isSkippedFiltered);
        Response<JsonObject> orderCrewListResponse = ApiClient.getInstance()
                .fetchOptimalCrews(session, body);
        if (orderCrewListResponse != null && orderCrewListResponse.isSuccessful()) {
            try {
                JsonObject jsonResponse = orderCrewListResponse.body();
                if (jsonResponse == null) {
                    throw new IOException();
                }
                int code = jsonResponse.get("code").getAsInt();
                if (code == 0) {
                    JsonArray jsonData = jsonResponse.get("data").getAsJsonObject().get("crews_info").getAsJsonArray();
                    Type crewListType = new TypeToken<ArrayList<CrewInfo>>() {
                    }.getType();
                    Gson gson = new GsonBuilder()
                            .excludeFieldsWithModifiers(
                                    Modifier.FINAL,
                                    Modifier.TRANSIENT,
                                    Modifier.STATIC)
                            .create();
                    return gson.fromJson(jsonData, crewListType);
                } else if (WrongAuthTokenException.isWrongAuthToken(code)) {
                    throw new WrongAuthTokenException();
                } else if (code == 109) {
                    throw new AuthCooldownTimer.ApiError109Exception();
                }
            } catch (JsonParseException | IllegalStateException e) {
                AppLogger.getInstance().logException(e);
            }
            throw new IOException();
        }
        throw new IOException();
    }

    /**
     * Tick adapter for createConfigurableCrewsStream.
     */
    private static List<CrewInfo> loadCrewTracks(Long ignored) throws IOException {
        return fetchCrewTrackList();
    }

    /**
     * One-shot load of crew tracks with the same filtering as the polling streams.
     */
    @NonNull
    public static Single<List<CrewInfo>> createCrewTracksSingle() {
        return Single
                .fromCallable(CrewsLoader::fetchCrewTrackList)
                .map(CrewsLoader::filterCrewsNotOnBreak);
    }

    /**
     * Builds the tracks request from settings, the current selection, the crew type, the route
     * state and the location, times the call, and converts each returned track into a CrewInfo.
     * Code 0 returns a list without duplicates, wrong-token codes throw WrongAuthTokenException,
     * and anything else throws IOException.
     */
    private static List<CrewInfo> fetchCrewTrackList() throws IOException {
        String session = AuthProvider.getInstance().getAccessToken();
        String vtmKey = GarlaVexManager.getInstance().getSelectedVtmKey();

        // The radius is sent only when it is positive; 0 or a negative value leave it null.
        final double crewListsRequestRadius = SettingsStore.getInstance().getCrewListsRequestRadius();
        Double requestRadius = null;
        Double latitude, longitude;
        latitude = longitude = null; // default
        if (crewListsRequestRadius > 0) {
            requestRadius = SettingsStore.getInstance().getCrewListsRequestRadius();
        }

        String crewListsRequestFilters = SettingsStore.getInstance().getCrewListsRequestFilters();

        // Read before the branch but used only in the coordinate branch, where a null location
        // leaves both coordinates null.
        Location bestLocation = GeoUtils.getDepartureLocation(false, false);

        // Timing starts here, so the stored duration also covers the selection and settings reads
        // below, not just the network call.
        long startGetCrewTime = System.currentTimeMillis();

        String fastCrewNumbers = CrewListUtils.getCurrentSelectionId();
        // A selected crew id takes precedence; the crew type id is used as the fast filter only
        // when nothing is selected.
        String fastFilter = fastCrewNumbers == null ? CrewListUtils.getCurrentCrewTypeId() : null;
        boolean isSeparateByClass = isMultiCrewMode();

        Integer requestCrewsRadius = SettingsStore.getInstance().getRequestCrewsRadius();
        CrewType typeCrew = CrewTypeManager.getInstance().getCurrentCrewType();
        boolean should_use_current_crew_group_for_filtering = typeCrew != null && typeCrew.isBusType();

        // For a bus crew type the query becomes that type's id, overriding the fast filter.
        String requestQuery = should_use_current_crew_group_for_filtering
                ? String.valueOf(typeCrew.getCrewTypeId())
                : fastFilter;

        boolean filter_by_current_crew_group_id;

        // Для маршрута и для автобусного типа экипажа запрос идёт без координат и радиусов
        if (RouteRepository.getInstance().isAvailable()) {
            // The route branch also drops requestQuery, while the bus branch below keeps the crew
            // type id as the query.
            filter_by_current_crew_group_id = true;
            requestCrewsRadius = null;
            requestRadius = null;
            longitude = latitude = null;
            fastCrewNumbers = null;
            requestQuery = null;
            isSeparateByClass = true;
        } else if (should_use_current_crew_group_for_filtering) {
            filter_by_current_crew_group_id = true;
            requestRadius = null;
            longitude = latitude = null;
            fastCrewNumbers = null;
            isSeparateByClass = true;
            requestCrewsRadius = null;
        } else {
            // Only this branch sends coordinates; the radius, crew numbers, query and class
            // separation keep the values computed above.
            longitude = bestLocation != null ? bestLocation.getLongitude() : null;
            latitude = bestLocation != null ? bestLocation.getLatitude() : null;
            filter_by_current_crew_group_id = false;
        }

        Response<JsonObject> crewsResponse = ApiClient.getInstance()
                .fetchCrewsTracks(vtmKey, session, crewListsRequestFilters,
                        requestRadius, longitude, latitude,
                        fastCrewNumbers, requestQuery, isSeparateByClass,
                        filter_by_current_crew_group_id, requestCrewsRadius);

        // Вычислить скорость выполнения запроса
        long endGetCrewTime = System.currentTimeMillis();
        // Stored even when the request then fails, so the setting reflects the latest attempt.
        SettingsStore.getInstance().setCrewsRequestDuration(endGetCrewTime - startGetCrewTime);

        if (crewsResponse != null && crewsResponse.isSuccessful()) {
            try {
                JsonObject jsonResponse = crewsResponse.body();
                if (jsonResponse == null)
                    throw new IOException("response или response.body null");

                int code = jsonResponse.get("code").getAsInt();
                if (code == 0) {
                    // Unlike the other fetches, this one reads the "crews_tracks" array and parses
                    // it as CrewTracksResponse rather than CrewInfo.
                    JsonArray jsonData = jsonResponse.get("data").getAsJsonObject().get("crews_tracks").getAsJsonArray();
                    Type crewListType = new TypeToken<ArrayList<CrewTracksResponse>>(){}.getType();
                    Gson gson = new GsonBuilder()
                            .excludeFieldsWithModifiers(
                                    Modifier.FINAL,
                                    Modifier.TRANSIENT,
                                    Modifier.STATIC)
                            .create();
                    List<CrewTracksResponse> list =  gson.fromJson(jsonData, crewListType);

                    List<CrewInfo> resultList = new ArrayList<>();
                    // Duplicates, as judged by CrewInfo.equals, are dropped and the first
                    // occurrence is kept; contains makes this quadratic in the list size.
                    for(CrewTracksResponse crewTracksResponse : list) {
                        CrewInfo crewInfo = new CrewInfo(crewTracksResponse);
                        if(!resultList.contains(crewInfo))
                            resultList.add(crewInfo);
                    }

                    // Сохранить время последних ключевых точек экипажей
                    saveLatestCrewTime(Collections.unmodifiableList(resultList));

                    return resultList;
                } else if (WrongAuthTokenException.isWrongAuthToken(code)) {
                    throw new WrongAuthTokenException();
                }
            } catch (JsonParseException | IllegalStateException e) {
                AppLogger.getInstance().logException(e);
            }

            throw new IOException("response или response.body null");
        }

        throw new IOException("response или response.body null");
    }

    /**
     * Saves the newest last key point time across crews into settings in the compact date format.
     * Crews with an empty queue, or a queue that is not a LinkedList, are skipped. A null crew or
     * a null last point stops the scan. Example: last points at 10:00 and 10:05, then a null crew,
     * then 10:10, stores 10:05. If nothing is found, the earlier stored value stays.
     */
    private static void saveLatestCrewTime(List<CrewInfo> crewInfos) {
        if (crewInfos == null)
            return;

        Date latestTime = null;
        for (CrewInfo crew : crewInfos) {
            if (crew == null)
                break;

            Queue<KeyPoint> queueKeyPoint = crew.getCrewKeyPoints();
            try {
                // The cast throws ClassCastException for any other Queue type; it is caught below
                // and that crew is skipped.
                if (((LinkedList) queueKeyPoint).size() <= 0)
                    continue;

                KeyPoint keyPoint = ((LinkedList<KeyPoint>) queueKeyPoint).getLast();
                if (keyPoint == null)
                    break;

                Date keyPointTime = keyPoint.getTimeInDateFormat();
                // An equal time keeps the earlier value, so only a strictly later time replaces
                // latestTime.
                if (latestTime != null && latestTime.compareTo(keyPointTime) >= 0)
                    continue;
                latestTime = keyPointTime;
            }
            catch (ClassCastException e){
                continue;
            }
        }

        if (latestTime != null) {
            SettingsStore.getInstance().setLastCrewTime(DateUtils2.formatCompactDateTime(latestTime));
        }
    }

    /**
     * Returns a new list, empty for null input, without null entries, crews in hidden groups, or
     * crews whose state is "on_break"; getState must not return null. Example: [A visible and
     * free, B in a hidden group, C on_break] gives [A].
     */
    private static List<CrewInfo> filterCrewsNotOnBreak(List<CrewInfo> list) {
        List<String> skippedIds = CrewTypeManager.getInstance().getHiddenCrewGroupIds();
        List<CrewInfo> filteredList = new ArrayList<>();
        if (list != null) {
            for (CrewInfo crewInfo : list) {
                if (crewInfo == null)
                    continue;

                if (skippedIds.contains(crewInfo.getCrewGroupId()))
                    continue;

                if (!crewInfo.getState().equals("on_break"))
                    filteredList.add(crewInfo);
            }
        }
        return filteredList;
    }

    /**
     * Same filtering as filterCrewsNotOnBreak but keeps on-break crews; only createCrewListStream
     * uses it.
     */
    private static List<CrewInfo> excludeHiddenCrewGroups(List<CrewInfo> list) {
        List<String> skippedIds = CrewTypeManager.getInstance().getHiddenCrewGroupIds();
        List<CrewInfo> filteredList = new ArrayList<>();
        if (list != null) {
            for (CrewInfo crewInfo : list) {
                if (crewInfo == null)
                    continue;

                if (skippedIds.contains(crewInfo.getCrewGroupId()))
                    continue;

                filteredList.add(crewInfo);
            }
        }
        return filteredList;
    }

    /**
     * Builds the available crews request. Client, addresses, departure time and comment are filled
     * only when there is an uncreated order. crewGroupId is set only for a real crew type that is
     * not a FakeCrewType, and only when the flag and isCrewTypeFilterSkipped both allow it.
     * Requirements are then merged under "attribute_values".
     */
    @Nullable
    private static JsonObject buildAvailableCrewsRequest(boolean isSkippedFiltered) {
        final RequirementsRepository requirementsRepository = RequirementsRepository.getInstance();
        AvailableCrewInfoRequest infoRequest = new AvailableCrewInfoRequest();
        UncreatedOrder order = OrderController.getInstance().getUncreatedOrder();
        CrewType currentCrewType = CrewTypeManager.getInstance().getCurrentCrewType();

        // Produces a 14-digit year-to-second string; the ENGLISH locale keeps the digits ASCII
        // whatever the device locale.
        DateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.ENGLISH);
        if (order != null) {
            ClientInfo clientInfo = ClientInfoRepository.getInstance().getCurrentClient();
            if (clientInfo != null) {
                infoRequest.clientId = clientInfo.getId();
            }
            // Called only inside the order != null branch, which guarantees that
            // buildAddressList's uncreated-order branch has an order to read.
            infoRequest.addresses = buildAddressList();

            infoRequest.sourceTime = dateFormat.format(order.getDepartureTimeInDateFormat());
            infoRequest.sourceTimeIsNow = order.isDepartureTimeNow();

            infoRequest.comment = order.getComment();
        }

        if (currentCrewType != null && !(currentCrewType instanceof FakeCrewType)) {
            if (isSkippedFiltered && isCrewTypeFilterSkipped()) {
                infoRequest.crewGroupId = currentCrewType.getCrewTypeId();
            }
        }

        Gson gson = new GsonBuilder()
                .excludeFieldsWithModifiers(
                        Modifier.FINAL,
                        Modifier.TRANSIENT,
                        Modifier.STATIC)
                .create();
        // Round-trips through a JSON string to get a JsonObject that OrderManager can extend, with
        // the same field exclusions; Gson by default leaves out null fields.
        JsonObject dataObject = JsonParser.parseString(gson.toJson(infoRequest)).getAsJsonObject();
        if (currentCrewType != null && !(currentCrewType instanceof FakeCrewType)) {
            List attributeList = requirementsRepository.getRequirementsFor(currentCrewType, false, false);
            // Falls back to the type's valid requirements when no requirements are selected for
            // it.
            if (attributeList == null || attributeList.isEmpty()) {
                attributeList = requirementsRepository.getValidRequirements(currentCrewType);
            }
            dataObject = OrderManager.addRequirements(
                    dataObject,
                    attributeList,
                    "attribute_values",
                    null,
                    false,
                    false
            );
        }
        return dataObject;
    }

    /**
     * Prefers the addresses of the active created order and otherwise converts those of the
     * uncreated order, which must then be non-null. A null or empty address list gets one blank
     * placeholder so that the request carries at least one address. Null entries are skipped, so a
     * list holding only nulls yields an empty result.
     */
    private static List<AddressAfterCreating> buildAddressList() {
        List<AddressAfterCreating> addressList = new ArrayList<>();
        CreatedOrder createdOrder = OrderController.getInstance().getActiveOrder();
        if (createdOrder != null) {
            List<AddressAfterCreating> addresses = createdOrder.getAddresses();
            if (addresses == null) {
                // The placeholder goes directly into the result; the empty list assigned here only
                // keeps the loop below from failing.
                addresses = new ArrayList<>(1);
                addressList.add(new AddressAfterCreating());
            } else if (addresses.isEmpty()) {
                addressList.add(new AddressAfterCreating());
            }
            for (AddressAfterCreating address : addresses) {
                if (address == null)
                    continue;
                addressList.add(address);
            }
        } else {
            UncreatedOrder uncreatedOrder = OrderController.getInstance().getUncreatedOrder();
            List<AddressBeforeCreating> addresses = uncreatedOrder.getAddresses();
            if (addresses == null) {
                addresses = new ArrayList<>(1);
                // Here the placeholder is added to the source list and converted in the loop like
                // any other address.
                addresses.add(new AddressBeforeCreating());
            } else if (addresses.isEmpty()) {
                addresses.add(new AddressBeforeCreating());
            }
            for (AddressBeforeCreating address : addresses) {
                if (address == null)
                    continue;
                addressList.add(new AddressAfterCreating(address, true));
            }
        }
        return addressList;
    }

    /**
     * Same contract as fetchDriverPhotoUrl but for cars, with code 107 meaning no photo. It
     * catches every Exception, so missing fields or other runtime errors also end as a logged
     * null.
     */
    @Nullable
    public static String fetchCarPhotoUrl(int carId, int maxPhotoSizeX, int maxPhotoSizeY) {
        if (carId == 0) {
            return null;
        }

        String cookie = AuthProvider.getInstance().getAccessToken();
        if (TextUtils.isEmpty(cookie)) {
            return null;
        }

        final Response<JsonObject> carPhotoResponse = ApiClient.getInstance()
                .fetchCarPhoto(cookie, String.valueOf(carId), maxPhotoSizeX, maxPhotoSizeY);

        if (carPhotoResponse == null || !carPhotoResponse.isSuccessful()) {
            return null;
        }

        try {
            JsonObject jsonResponse = carPhotoResponse.body();
            if (jsonResponse != null) {
                int code = jsonResponse.get("code").getAsInt();
                if (code == 0) {
                    JsonObject data = jsonResponse.get("data").getAsJsonObject();
                    String photoUrl = data.get("car_photo").getAsString();
                    if (!TextUtils.isEmpty(photoUrl)) {
                        return photoUrl;
                    } else {
                        return "No photo";
                    }
                } else if (code == 107) {
                    return "No photo";
                }
            }
        } catch (Exception e) {
            AppLogger.getInstance().logException(e);
        }
        return null;
    }

    /**
     * Wraps the order id as {"order_id": id}, the body fetchOrderCrews sends.
     */
    @Nullable
    private static JsonObject buildOrderIdBody(long orderId) {
        try {
            JsonObject object = new JsonObject();
            object.addProperty("order_id", orderId);
            return object;
        } catch (JsonSyntaxException e) {
            AppLogger.getInstance().logException(e);
            return null;
        }
    }

    /**
     * Tick adapter for createCrewListTimer.
     */
    private static List<CrewInfo> fetchCrewListTick(Long ignored) throws IOException {
        return fetchCrewList();
    }

    private static Publisher<List<CrewInfo>> createCrewListTimer() {
        return Flowable.interval(0, LOAD_CREW_LIST_PERIOD, TimeUnit.MILLISECONDS)
                .map(CrewsLoader::fetchCrewListTick);
    }

    /**
     * Polls the coordinates endpoint every 30 s and removes hidden crew groups but keeps on-break
     * crews, unlike the other streams.
     */
    @NonNull
    public static Flowable createCrewListStream() {
        return Flowable
                .defer(CrewsLoader::createCrewListTimer)
                .map(CrewsLoader::excludeHiddenCrewGroups);
    }

    /**
     * Tick adapter for createCrewsWithGroupTimer; it matches fetchCrewsWithGroup apart from the
     * ignored tick.
     */
    private static List<CrewInfo> fetchCrewsWithGroupTick(Long ignored) throws IOException {
        return fetchAvailableCrews(true);
    }
}
