/*
 * Holds address-search state in one shared instance and sits in front of the geocoding settings
 * and search services. Most getters pass straight through to GeocodingSettings, GeoUtils or
 * GeoSearchManager. The async methods wrap blocking searches in Singles that run only on
 * subscription. The instance also tracks one pending Retrofit call and any registered cursors, so
 * cancelAll can stop a search in progress and release its cursors. Availability checks combine the
 * geocoding source, server settings, API version and order state to decide whether server search,
 * Google geocoding or network access apply.
 */
package app.search2;

import android.database.Cursor;
import android.text.TextUtils;

import com.google.android.gms.maps.model.LatLng;
import com.zenrenix.taxophone.provider.application_provider.models.ApiVersion;
import com.zenrenix.taxophone.provider.geocoding_provider.models.AddressForOnlyHousesSearch;
import com.zenrenix.taxophone.provider.geocoding_provider.models.GeoPosition;
import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressBeforeCreating;

import address.model.AddressFocus;
import api.ApiClient;
import app.address3.GeoSearchManager;
import app.util3.GeoUtils;
import app.address3.GeocodingManager;
import app.address3.GeocodingSettings;
import app.order.OrderController;
import app.routes.RouteRepository;
import app.startup.SessionDataLoader;
import crewtypes.CrewTypeManager;

import java.util.ArrayList;
import java.util.List;

import io.reactivex.Single;
import retrofit2.Call;

public class AddressSearchManager {

    /**
     * Created lazily in getInstance, with no locking.
     */
    private static AddressSearchManager instance;

    private String query;
    private boolean preciseMode;
    private String sessionId;
    private boolean routeEnabled;
    private boolean searchEnabled;
    /**
     * Created on the first registerCursor call and null until then, a case that both cancelAll and
     * unregisterCursor allow for.
     */
    private List openCursors;
    /**
     * Holds only the most recent call; setting a new one replaces the reference to the previous
     * one.
     */
    private Call pendingCall;

    /**
     * Both suggestion flags start enabled, while the other fields default to false or null.
     */
    private boolean autoSuggest = true;
    private boolean suggestionsActive = true;

    public static AddressSearchManager getInstance() {
        if (instance == null) {
            instance = new AddressSearchManager();
        }
        return instance;
    }

    public String getDepartureLatLng() {
        return GeoUtils.getDepartureLatLng();
    }

    /**
     * Multiplies the configured geoservice radius by 1000, so a setting of 2.5 gives 2500.0.
     */
    public double getRadiusMeters() {
        double geoserviceRadius = GeocodingSettings.getGeoserviceRadius();
        return (geoserviceRadius * 1000);
    }

    private static List findAddresses(GeoPosition search) {
        return GeoSearchManager
                .getInstance()
                .searchByPosition(search);
    }

    public boolean isFarFromOrderAddress(LatLng latLng) {
        return GeoUtils.isFarFromOrderAddress(latLng);
    }

    public double getYandexLonOffset() {
        return GeocodingSettings.getYandexLonOffset();
    }

    public String getSessionId() {
        return sessionId;
    }

    public int getMinCharsForSearch() {
        return GeocodingSettings.getMinCharsForSearch();
    }

    public void setAutoSuggest(boolean autoSuggest) {
        this.autoSuggest = autoSuggest;
    }

    public boolean getRouteEnabled() {
        return routeEnabled;
    }

    /**
     * The search runs on whichever scheduler subscribes, not when this method is called.
     */
    public Single findAddressesAsync(GeoPosition search) {
        return Single.fromCallable(() -> findAddresses(search));
    }

    public GeocodingManager.GeocodingSource getGeoProvider() {
        return GeoSearchManager
                .getInstance()
                .getGeocodingSource();
    }

    public double getYandexLatOffset() {
        return GeocodingSettings.getYandexLatOffset();
    }

    public String getServerUrl() {
        return GeocodingSettings.getTmAddress();
    }

    public Single findAddressListAsync(GeoPosition pos) {
        return Single.fromCallable(() -> findAddressList(pos));
    }

    public String getDepartureLngLat() {
        return GeoUtils.getDepartureLngLat();
    }

    /**
     * Longitude comes first, then latitude, joined by a comma.
     */
    public String getRegionCoordinates() {
        return String.format("%1$s,%2$s",
                GeocodingSettings.getMapLongitude(),
                GeocodingSettings.getMapLatitude());
    }

    public boolean isSendPreferredLanguage() {
        return GeocodingSettings.isSendPreferredLanguage();
    }

    public boolean getPreciseMode() {
        return preciseMode;
    }

    public void setPendingCall(Call pendingCall) {
        this.pendingCall = pendingCall;
    }

    /**
     * Same longitude-then-latitude order, built from the two Yandex offsets.
     */
    public String getCurrentLocationString() {
        return String.format("%1$s,%2$s",
                getYandexLonOffset(),
                getYandexLatOffset());
    }

    /**
     * Cancels and forgets the pending call, then closes every registered cursor that is non-null
     * and still open. Each close is guarded on its own, so one failing cursor does not stop the
     * rest. The list is emptied afterwards so later calls start from nothing.
     */
    public void cancelAll() {
        Call pendingCall = this.pendingCall;
        if (pendingCall != null) {
            pendingCall.cancel();
            this.pendingCall = null;
        }

        List cursors = openCursors;
        if (cursors != null && !cursors.isEmpty()) {
            for (Object item : openCursors) {
                Cursor cursor = (Cursor) item;

                if (cursor == null) {
                    continue;
                }

                try {
                    if (!cursor.isClosed()) {
                        cursor.close();
                    }
                } catch (Throwable ignored) {
                }
            }

            openCursors.clear();
        }
    }

    public void setPreciseMode(boolean preciseMode) {
        this.preciseMode = preciseMode;
    }

    public String getYandexSearchApiKey() {
        return GeocodingSettings.getYandexSearchApiKey();
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    /**
     * True for the four sources that involve Google: pure Google and the three combined modes.
     */
    private boolean isGoogleGeoService() {
        GeocodingManager.GeocodingSource geoSource = GeoSearchManager
                .getInstance()
                .getGeocodingSource();

        boolean result = geoSource == GeocodingManager.GeocodingSource.GOOGLE;
        result |= geoSource == GeocodingManager.GeocodingSource.TM_GEO_SERVICE_AND_GOOGLE;
        result |= geoSource == GeocodingManager.GeocodingSource.TAXI_MASTER_AND_GOOGLE;
        result |= geoSource == GeocodingManager.GeocodingSource.TM_GEO_SERVICE_THEN_GOOGLE;

        return result;
    }

    public boolean getAutoSuggest() {
        return autoSuggest;
    }

    public void setQuery(String query) {
        this.query = query;
    }

    public boolean getSearchEnabled() {
        return searchEnabled;
    }

    public void setSearchEnabled(boolean searchEnabled) {
        this.searchEnabled = searchEnabled;
    }

    /**
     * Null cursors are ignored, and the same cursor added twice is held twice.
     */
    public void registerCursor(Cursor cursor) {
        if (cursor == null) {
            return;
        }

        if (openCursors == null) {
            openCursors = new ArrayList();
        }

        openCursors.add(cursor);
    }

    public void setSuggestionsActive(boolean suggestionsActive) {
        this.suggestionsActive = suggestionsActive;
    }

    public void setRouteEnabled(boolean routeEnabled) {
        this.routeEnabled = routeEnabled;
    }

    private static ArrayList searchHouses(String query, AddressForOnlyHousesSearch currentAddress, AddressFocus address, String sessionId) {
        return GeoSearchManager
                .getInstance()
                .searchAddresses(query, currentAddress, address, sessionId);
    }

    /**
     * Network use is refused when the crew type manager reports restricted or disabled, checked in
     * that order; otherwise it is allowed.
     */
    public boolean isNetworkAllowed() {
        boolean networkAllowed = CrewTypeManager.getInstance().isRestricted();
        if (networkAllowed) {
            return false;
        }

        networkAllowed = CrewTypeManager.getInstance().isDisabled();
        if (networkAllowed) {
            return false;
        }

        return true;
    }

    /**
     * Removes one matching entry. Nothing happens for a null cursor or an unset or empty list, and
     * errors from removal are swallowed.
     */
    public void unregisterCursor(Cursor drop) {
        if (drop == null) {
            return;
        }

        List cursors = openCursors;
        if (cursors == null || cursors.isEmpty()) {
            return;
        }

        try {
            openCursors.remove(drop);
        } catch (Throwable ignored) {
        }
    }

    public Single findAddressesInfoAsync(String query, AddressForOnlyHousesSearch currentAddress, AddressFocus address, String sessionId) {
        return Single.fromCallable(() -> searchHouses(query, currentAddress, address, sessionId));
    }

    public boolean getSuggestionsActive() {
        return suggestionsActive;
    }

    public String getEffectiveYandexApiKey() {
        return GeocodingSettings.getEffectiveYandexApiKey();
    }

    /**
     * An empty server URL means no search. Otherwise an enabled ApiClient setting is enough.
     * Failing that, the source must be one of the seven Taxi Master based modes and direct
     * geocoding to TM must be on; for example, TAXI_MASTER_THEN_YANDEX with the direct flag off
     * yields false.
     */
    public boolean isSearchAvailable() {
        if (TextUtils.isEmpty(getServerUrl())) {
            return false;
        }

        ApiClient manager = ApiClient.getInstance();
        if (manager.isSettingEnabled()) {
            return true;
        }

        GeocodingManager.GeocodingSource provider = getGeoProvider();
        boolean result = provider.equals(GeocodingManager.GeocodingSource.TAXI_MASTER);
        result |= provider.equals(GeocodingManager.GeocodingSource.TAXI_MASTER_AND_YANDEX);
        result |= provider.equals(GeocodingManager.GeocodingSource.TAXI_MASTER_THEN_YANDEX);
        result |= provider.equals(GeocodingManager.GeocodingSource.TAXI_MASTER_AND_GOOGLE);
        result |= provider.equals(GeocodingManager.GeocodingSource.TAXI_MASTER_THEN_DOUBLE_GIS);
        result |= provider.equals(GeocodingManager.GeocodingSource.TM_GEO_SERVICE_AND_TAXI_MASTER);
        result |= provider.equals(GeocodingManager.GeocodingSource.TAXI_MASTER_AND_DOUBLE_GIS_BY_TM);

        return result && GeocodingSettings.isGeocodingDirectToTm();
    }

    /**
     * The order of checks matters. When departures are not allowed, the destination counts as
     * empty without being looked at. An available route counts as non-empty before the uncreated
     * order is read.
     */
    public boolean isDestinationEmpty() {
        if (!OrderController.getInstance().isDepartureAllowed()) {
            return true;
        }

        if (RouteRepository.getInstance().isAvailable()) {
            return false;
        }

        AddressBeforeCreating destination = OrderController
                .getInstance()
                .getUncreatedOrder()
                .getDestinationAddress();

        return destination == null || destination.isEmptyAddress();
    }

    /**
     * Needs an API version of at least 1.13, since lessThen must be false, together with a
     * Google-based geocoding source.
     */
    public boolean supportsGoogleGeo() {
        ApiVersion apiInfo = SessionDataLoader.getInstance().getApiVersion();
        return !apiInfo.lessThen(new ApiVersion(1, 13)) && isGoogleGeoService();
    }

    /**
     * Performs the same search as findAddresses but is typed as ArrayList, for
     * findAddressListAsync.
     */
    private static ArrayList findAddressList(GeoPosition search) {
        return GeoSearchManager
                .getInstance()
                .searchByPosition(search);
    }
}
