/*
 * Looks up time zones for orders by sending a departure address's coordinates to the geocoder API
 * and reading "timezone" and "utc_offset" from the JSON reply, and fetches the server's clock from
 * the main API. Each lookup takes the departure address from its source object; a missing object
 * or address falls back to DepartureTimeManager's offset zone, except for updated orders, which
 * fall back to TaxophoneTimeZone.CURRENT. The network calls return their Response directly, so
 * they run on the calling thread; the lazy methods wrap them in Single.fromCallable so the request
 * runs on subscription. fetchServerTime reports every failure as DepartureTimeException.
 */
package app.departure2;

import api.ApiClient;

import app.departure.DepartureTimeManager;

import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressAfterCreating;
import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressBeforeCreating;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.CreatedOrder;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.UncreatedOrder;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.UpdatedOrder;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request.OrderForStateResponse;
import com.zenrenix.taxophone.provider.special_transport_provider.models.OrderBundle;
import com.zenrenix.taxophone.provider.special_transport_provider.models.bundles_history.RenviLorItem;
import com.zenrenix.taxophone.provider.time_provider.models.TaxophoneTimeZone;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import app.geoapi.GeocoderApi;

import app.log.AppLogger;

import io.reactivex.Single;

import retrofit2.Response;

import app.order.OrderController;

import settings2.JaldaToRepository;

public abstract class TimeZoneResolver {

    /**
     * Returns the uncreated order's departure address only when it has coordinates, otherwise
     * null, so callers need a single null check.
     */
    private static AddressBeforeCreating getValidDepartureAddress() {
        UncreatedOrder order = OrderController.getInstance().getUncreatedOrder();
        if (order == null) {
            return null;
        }

        AddressBeforeCreating departureAddr = order.getDepartureAddress();
        if (departureAddr == null) {
            return null;
        }

        return departureAddr.withCoordinates() ? departureAddr : null;
    }

    /**
     * Captures the item now but runs the geocoder lookup only when the Single is subscribed; the
     * Single is raw, so subscribers receive an untyped value.
     */
    public static Single lazyHistoryItemTimeZone(RenviLorItem item) {
        return Single.fromCallable(() -> resolveHistoryItemTimeZone(item));
    }

    /**
     * Delegates to ServerTimeZoneReader, which is package-private, so the setting is reachable
     * outside the package.
     */
    public static int getServerTimeZone() {
        return ServerTimeZoneReader.readServerTimeZone();
    }

    /**
     * Without a usable uncreated departure address the user's offset zone is returned; otherwise
     * the geocoder result is parsed, which can be null if parsing throws.
     */
    private static TaxophoneTimeZone getDefaultTimeZone() {
        AddressBeforeCreating validDeparture = getValidDepartureAddress();
        if (validDeparture == null) {
            return DepartureTimeManager.getInstance().getOffsetTimeZone();
        }

        return validDeparture.withCoordinates()
                ? parseTimeZone(fetchTimeZoneJson(
                        validDeparture.getLatitude(), validDeparture.getLongitude()))
                : TaxophoneTimeZone.CURRENT;
    }

    /**
     * The first address in the bundle is taken as the departure point; a null bundle, an empty
     * list or a null first entry falls back to the user's offset zone, and an address without
     * coordinates gives TaxophoneTimeZone.CURRENT.
     */
    public static TaxophoneTimeZone getBundleTimeZone(OrderBundle bundle) {
        if (bundle == null) {
            return DepartureTimeManager.getInstance().getOffsetTimeZone();
        }

        List<AddressAfterCreating> addresses = bundle.getAddresses();
        if (addresses == null || addresses.isEmpty()) {
            return DepartureTimeManager.getInstance().getOffsetTimeZone();
        }

        AddressAfterCreating departure = addresses.get(0);
        if (departure == null) {
            return DepartureTimeManager.getInstance().getOffsetTimeZone();
        }

        return departure.withCoordinates()
                ? parseTimeZone(fetchTimeZoneJson(
                        departure.getLatitude(), departure.getLongitude()))
                : TaxophoneTimeZone.CURRENT;
    }

    /**
     * Same fallbacks as getBundleTimeZone, using the created order's departure address.
     */
    public static TaxophoneTimeZone getCreatedOrderTimeZone(CreatedOrder order) {
        if (order == null) {
            return DepartureTimeManager.getInstance().getOffsetTimeZone();
        }

        AddressAfterCreating departure = order.getDepartureAddress();
        if (departure == null) {
            return DepartureTimeManager.getInstance().getOffsetTimeZone();
        }

        return departure.withCoordinates()
                ? parseTimeZone(fetchTimeZoneJson(
                        departure.getLatitude(), departure.getLongitude()))
                : TaxophoneTimeZone.CURRENT;
    }

    /**
     * Same fallbacks, reading the departure address of an order state response.
     */
    public static TaxophoneTimeZone getStateResponseTimeZone(OrderForStateResponse response) {
        if (response == null) {
            return DepartureTimeManager.getInstance().getOffsetTimeZone();
        }

        AddressAfterCreating departure = response.getDepartureAddress();
        if (departure == null) {
            return DepartureTimeManager.getInstance().getOffsetTimeZone();
        }

        return departure.withCoordinates()
                ? parseTimeZone(fetchTimeZoneJson(
                        departure.getLatitude(), departure.getLongitude()))
                : TaxophoneTimeZone.CURRENT;
    }

    /**
     * Same fallbacks, using the history item's single address.
     */
    private static TaxophoneTimeZone getHistoryItemTimeZone(RenviLorItem item) {
        if (item == null) {
            return DepartureTimeManager.getInstance().getOffsetTimeZone();
        }

        AddressAfterCreating departure = item.getAddress();
        if (departure == null) {
            return DepartureTimeManager.getInstance().getOffsetTimeZone();
        }

        return departure.withCoordinates()
                ? parseTimeZone(fetchTimeZoneJson(
                        departure.getLatitude(), departure.getLongitude()))
                : TaxophoneTimeZone.CURRENT;
    }

    /**
     * Unlike the other lookups, every fallback here is TaxophoneTimeZone.CURRENT, and a null
     * result from parseTimeZone is replaced the same way. A null JSON body still yields the user's
     * offset zone through parseTimeZone.
     */
    public static TaxophoneTimeZone getUpdatedOrderTimeZone(UpdatedOrder order) {
        if (order == null) {
            return TaxophoneTimeZone.CURRENT;
        }

        AddressBeforeCreating departure = order.getDepartureAddress();
        if (departure == null) {
            return TaxophoneTimeZone.CURRENT;
        }

        if (departure.withCoordinates()) {
            JsonObject json = fetchTimeZoneJson(
                    departure.getLatitude(), departure.getLongitude());
            TaxophoneTimeZone parsed = parseTimeZone(json);
            if (parsed != null) {
                return parsed;
            }
        }

        return TaxophoneTimeZone.CURRENT;
    }

    private static TaxophoneTimeZone resolveHistoryItemTimeZone(RenviLorItem item) {
        return getHistoryItemTimeZone(item);
    }

    private static TaxophoneTimeZone resolveBundleTimeZone(OrderBundle bundle) {
        return getBundleTimeZone(bundle);
    }

    private static TaxophoneTimeZone resolveCreatedOrderTimeZone(CreatedOrder order) {
        return getCreatedOrderTimeZone(order);
    }

    /**
     * Reads the uncreated order only at subscription, whereas lazyBundleTimeZone and
     * lazyCreatedOrderTimeZone read their source when called, so later changes to the bundle or
     * active order do not reach a Single already built.
     */
    public static Single<TaxophoneTimeZone> lazyDefaultTimeZone() {
        return Single.fromCallable(TimeZoneResolver::getDefaultTimeZone);
    }

    public static Single lazyBundleTimeZone() {
        OrderBundle bundle = JaldaToRepository.getInstance().getOrderBundle();
        return Single.fromCallable(() -> resolveBundleTimeZone(bundle));
    }

    public static Single lazyCreatedOrderTimeZone() {
        CreatedOrder order = OrderController.getInstance().getActiveOrder();
        return Single.fromCallable(() -> resolveCreatedOrderTimeZone(order));
    }

    /**
     * Blocks on the API call and parses data.server_time as yyyyMMddHHmmss in the device's default
     * time zone. A null or unsuccessful response, a null body, a non-zero code or a malformed body
     * all end in DepartureTimeException.
     */
    public static Date fetchServerTime() {
        Response<JsonObject> response = ApiClient.getInstance().fetchServerTime();

        if (response == null || !response.isSuccessful()) {
            throw new DepartureTimeManager.DepartureTimeException();
        }

        try {
            JsonObject responseJson = response.body();
            if (responseJson == null) {
                throw new DepartureTimeManager.DepartureTimeException();
            }

            // A missing "code" or "data" field makes get() return null; the resulting
            // NullPointerException is caught below like the other malformed bodies.
            int code = responseJson.get("code").getAsInt();
            // Any non-zero code counts as failure even when the HTTP call succeeded.
            if (code != 0) {
                throw new DepartureTimeManager.DepartureTimeException();
            }

            String serverTimeStr = responseJson.get("data").getAsJsonObject()
                    .get("server_time").getAsString();

            // A formatter created per call is not shared between threads, which matters because
            // SimpleDateFormat is not thread-safe.
            Date serverTime = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US)
                    .parse(serverTimeStr);
            return serverTime != null ? serverTime : new Date();

        } catch (JsonParseException | IllegalStateException | ParseException | NullPointerException
                | NumberFormatException | UnsupportedOperationException e) {
            // The original exception is only logged; the thrown DepartureTimeException is built
            // without it as its cause.
            AppLogger.getInstance().logException(e);
            throw new DepartureTimeManager.DepartureTimeException();
        }
    }

    /**
     * Returns the geocoder's JSON body, or null after a debug log when the response or its body is
     * null.
     */
    private static JsonObject fetchTimeZoneJson(double latitude, double longitude) {
        Response<JsonObject> response = GeocoderApi.getInstance().getTimeZone(latitude, longitude);
        if (response == null || response.body() == null) {
            AppLogger.getInstance().debugTagged(TimeZoneResolver.class,
                    "geocoder_api",
                    "response или response.body = null");
            return null;
        }
        return response.body();
    }

    /**
     * A null json yields the user's offset zone; a missing "timezone" or "utc_offset" keeps the
     * empty default name or the zero offset.
     */
    private static TaxophoneTimeZone parseTimeZone(JsonObject json) {
        try {
            if (json == null) {
                return DepartureTimeManager.getInstance().getOffsetTimeZone();
            }

            String name = "";
            if (json.get("timezone") != null) {
                name = json.get("timezone").getAsString();
            }

            int offset = 0;
            if (json.get("utc_offset") != null) {
                offset = json.get("utc_offset").getAsInt();
            }

            return new TaxophoneTimeZone(name, offset);

        } catch (Exception e) {
            // A value Gson cannot convert, such as a JSON null or an object, throws and ends here,
            // so callers other than getUpdatedOrderTimeZone may receive null.
            AppLogger.getInstance().logException(e);
            return null;
        }
    }
}
