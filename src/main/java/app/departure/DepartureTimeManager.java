/*
 * Lazily created singleton that tracks a departure moment and converts, formats and assigns time
 * zones for it, mostly by delegating to DepartureTimeUtils and TimeZoneResolver.
 * observeDepartureDateChanges fetches server time and, on success, stores it as the departure date
 * together with the hours and milliseconds from now until it. The offset-hour methods,
 * getDepartureCalendar and formatDepartureText read those stored values, so they reflect the last
 * successful fetch (zero hours and a null date before any). The observe time zone methods return
 * Singles that, once subscribed and successful, write the resolved zone into the matching order,
 * repository or history item.
 */
package app.departure;

import app.departure2.DepartureTimeUtils;

import app.departure2.TimeZoneResolver;

import app.language.LanguageManager;

import app.order.OrderController;

import io.reactivex.Single;
import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.TaxophoneApplication;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.CreatedOrder;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.UncreatedOrder;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.UpdatedOrder;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request.OrderForStateResponse;
import com.zenrenix.taxophone.provider.orders_history_provider.internal.OrdersHistoryFormatter;
import com.zenrenix.taxophone.provider.special_transport_provider.models.OrderBundle;
import com.zenrenix.taxophone.provider.special_transport_provider.models.bundles_history.RenviLorItem;
import com.zenrenix.taxophone.provider.time_provider.models.TaxophoneTimeZone;

import settings2.JaldaToRepository;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DepartureTimeManager {
    private final OrdersHistoryFormatter formatter = new OrdersHistoryFormatter();
    private Date departureDate;
    private double hoursToDeparture;
    private long millisToDeparture;

    /**
     * Multiplies the value from getServerTimeZone by 60; for example 3 gives 180, which is the
     * number getOffsetTimeZone passes to the TaxophoneTimeZone constructor.
     */
    private int getMinutesOffset() {
        return TimeZoneResolver.getServerTimeZone() * 60;
    }

    /**
     * Builds the time as HH:mm followed by a space and the date as dd.MM.yy, both in the app's
     * current locale. For pre-orders, that text is inserted into the pre-order format string
     * resource.
     */
    private String formatDateTime(Date date, boolean isPreOrder) {
        Locale locale = LanguageManager.getInstance().getCurrentLocale();
        String timeStr = new SimpleDateFormat("HH:mm", locale).format(date);
        String dateStr = new SimpleDateFormat("dd.MM.yy", locale).format(date);

        if (isPreOrder) {
            return TaxophoneApplication.instance().getString(R.string.requirements_views_pre_order_time_format, timeStr + " " + dateStr);
        }
        return timeStr + " " + dateStr;
    }

    /**
     * Runs only when both the zone and the uncreated order exist; applyTimeZone is called before
     * the zone is stored on the order.
     */
    private void setUncreatedOrderTimeZone(TaxophoneTimeZone tz) {
        if (tz != null) {
            UncreatedOrder uncreatedOrder = OrderController.getInstance().getUncreatedOrder();
            if (uncreatedOrder != null) {
                applyTimeZone(tz);
                uncreatedOrder.setDepartureTimezone(tz);
            }
        }
    }

    /**
     * Same steps as the uncreated case, applied to the order being updated.
     */
    private void setUpdatedOrderTimeZone(TaxophoneTimeZone tz) {
        if (tz != null) {
            UpdatedOrder updatedOrder = OrderController.getInstance().getUpdatedOrder();
            if (updatedOrder != null) {
                applyTimeZone(tz);
                updatedOrder.setDepartureTimezone(tz);
            }
        }
    }

    /**
     * Unlike the uncreated and updated cases, the active order only receives the zone, and
     * applyTimeZone is not called.
     */
    private static void setCreatedOrderTimeZone(TaxophoneTimeZone tz) {
        if (tz != null) {
            CreatedOrder createdOrder = OrderController.getInstance().getActiveOrder();
            if (createdOrder != null) {
                createdOrder.setDepartureTimezone(tz);
            }
        }
    }

    private static void setCurrentTimeZone(TaxophoneTimeZone tz) {
        if (tz != null) {
            JaldaToRepository.getInstance().setDepartureTimezone(tz);
        }
    }

    private static void setHistoryItemTimeZone(RenviLorItem bundle, TaxophoneTimeZone tz) {
        if (tz != null) {
            bundle.setDepartureTimezone(tz);
        }
    }

    private static TaxophoneTimeZone getUpdatedOrderTimeZone(UpdatedOrder updatedOrder) {
        return TimeZoneResolver.getUpdatedOrderTimeZone(updatedOrder);
    }

    /**
     * Both values are signed, so a date in the past gives negative results. Example: a date 90
     * minutes ahead gives 1.5 hours and 5,400,000 ms. The current time is read once, so the two
     * values agree.
     */
    private void setDepartureDate(Date date) {
        this.departureDate = date;

        Date now = new Date();
        hoursToDeparture = (date.getTime() - now.getTime()) / (1000.0 * 60.0 * 60.0);
        millisToDeparture = date.getTime() - now.getTime();
    }

    private void applyTimeZone(TaxophoneTimeZone tz) {
        DepartureTimeUtils.setDepartureTimeToNow(tz);
    }

    public static class DepartureTimeException extends RuntimeException {

    }

    private static DepartureTimeManager instance;

    /**
     * Created on the first call; the null check is repeated inside the class lock so that threads
     * racing here share one instance.
     */
    public static DepartureTimeManager getInstance() {
        if (instance == null) {
            synchronized (DepartureTimeManager.class) {
                if (instance == null) {
                    instance = new DepartureTimeManager();
                }
            }
        }
        return instance;
    }

    /**
     * A null zone falls back to TaxophoneTimeZone.CURRENT.
     */
    public Date toTimeZone(Date date, TaxophoneTimeZone tz) {
        if (tz != null) {
            return DepartureTimeUtils.convertToCurrentZone(date, tz);
        }
        return DepartureTimeUtils.convertToCurrentZone(date, TaxophoneTimeZone.CURRENT);
    }

    public Date getDepartureDate() {
        return departureDate;
    }

    public TaxophoneTimeZone getOffsetTimeZone() {
        return new TaxophoneTimeZone(getMinutesOffset());
    }

    public long getMillisToDeparture() {
        return millisToDeparture;
    }

    public String getElapsedTimeText() {
        CreatedOrder takeOrder = OrderController.getInstance().getActiveOrder();

        if (takeOrder != null) {
            return DepartureTimeUtils.getElapsedTimeText(takeOrder);
        } else {
            // Without an active order, the result is a newline followed by 00:00.
            return "\n00:00";
        }
    }

    public TaxophoneTimeZone getTimeZoneFromResponse(OrderForStateResponse response) {
        return TimeZoneResolver.getStateResponseTimeZone(response);
    }

    public TaxophoneTimeZone getTimeZoneFromOrder(CreatedOrder order) {
        return TimeZoneResolver.getCreatedOrderTimeZone(order);
    }

    public TaxophoneTimeZone getTimeZoneFromBundle(OrderBundle order) {
        return TimeZoneResolver.getBundleTimeZone(order);
    }

    /**
     * The updated order is read now, when the Single is built. The zone lookup runs at
     * subscription on that captured order, even if the controller's order changes in between.
     */
    public Single getUpdatedOrderTimeZoneSource() {
        UpdatedOrder updatedOrder = OrderController.getInstance().getUpdatedOrder();
        return Single.fromCallable(() -> getUpdatedOrderTimeZone(updatedOrder));
    }

    /**
     * The device default zone's offset at this moment, daylight saving included, converted from
     * milliseconds to seconds; for example 10,800,000 ms gives 10800.
     */
    public int getUtcOffsetSeconds() {
        Date date = new Date();
        return TimeZone.getDefault().getOffset(date.getTime()) / 1000;
    }

    public boolean isDepartureInPast() {
        return DepartureTimeUtils.isDepartureInPast(departureDate);
    }

    /**
     * Nothing is stored until this Single is subscribed and succeeds; each subscription fetches
     * again and overwrites the stored date and differences.
     */
    public Single observeDepartureDateChanges() {
        return Single.fromCallable(TimeZoneResolver::fetchServerTime).doOnSuccess(obj -> setDepartureDate(obj));
    }

    public Date addOffsetHours(Date date) {
        return DepartureTimeUtils.addOffsetHours(date, hoursToDeparture);
    }

    public Date toDepartureZoneTime(Date date) {
        return DepartureTimeUtils.toDepartureZoneTime(date);
    }

    public Date shiftByServerOffsetMillis(Date date) {
        return DepartureTimeUtils.shiftByServerOffsetMillis(date);
    }

    public Date subtractOffsetHours(Date date) {
        return DepartureTimeUtils.subtractOffsetHours(date, hoursToDeparture);
    }

    public Calendar toCalendar(Date date, TaxophoneTimeZone tz) {
        return DepartureTimeUtils.calendarInZone(date, tz);
    }

    public Date addResponseDelay(Date date) {
        return DepartureTimeUtils.addResponseDelay(date);
    }

    public String formatDate(Date date, String format) {
        return formatter.formatDate(date, format);
    }

    public Calendar roundUpToFiveMinutes(Calendar calendar) {
        return DepartureTimeUtils.roundUpToFiveMinutes(calendar);
    }

    public String formatTimeZone(TaxophoneTimeZone tz) {
        return DepartureTimeUtils.formatGmtOffset(tz);
    }

    /**
     * Shifts the date back using the singleton's stored hoursToDeparture, which is not necessarily
     * this object's own value, and then formats it.
     */
    public String formatDepartureText(Date date, boolean isPreOrder) {
        Date minusHoursDate = getInstance().subtractOffsetHours(date);
        return formatDateTime(minusHoursDate, isPreOrder);
    }

    public Single<TaxophoneTimeZone> observeUncreatedOrderTimeZoneChanges() {
        return TimeZoneResolver.lazyDefaultTimeZone()
                .doOnSuccess(obj -> setUncreatedOrderTimeZone(obj));
    }

    public Single<TaxophoneTimeZone> observeUpdatedOrderTimeZoneChanges() {
        return TimeZoneResolver.lazyDefaultTimeZone()
                .doOnSuccess(obj -> setUpdatedOrderTimeZone(obj));
    }

    public Single observeCreatedOrderTimeZoneChanges() {
        return TimeZoneResolver.lazyCreatedOrderTimeZone()
                .doOnSuccess(obj -> setCreatedOrderTimeZone((TaxophoneTimeZone) obj));
    }

    public Single observeCurrentTimeZoneChanges() {
        return TimeZoneResolver.lazyBundleTimeZone()
                .doOnSuccess(obj -> setCurrentTimeZone((TaxophoneTimeZone) obj));
    }

    /**
     * A zone already on the item is returned directly without a lookup. Otherwise the resolved
     * zone is written onto the item on success, so later calls skip the lookup.
     */
    public Single observeBundleTimeZone(RenviLorItem bundle) {
        if (bundle.getDepartureTimezone() != null) return Single.just(bundle.getDepartureTimezone());

        return TimeZoneResolver.lazyHistoryItemTimeZone(bundle)
                .doOnSuccess(obj -> setHistoryItemTimeZone(bundle, (TaxophoneTimeZone) obj));
    }

    public String formatUncreatedOrderTime(UncreatedOrder order, boolean isPreOrderRange) {
        return DepartureTimeUtils.getDepartureTimeString(order, isPreOrderRange);
    }

    /**
     * Before any successful fetch, departureDate is null and hoursToDeparture is 0, and both are
     * passed on unchanged.
     */
    public Calendar getDepartureCalendar(boolean isPreOrderRange) {
        return DepartureTimeUtils.buildDepartureCalendar(departureDate, hoursToDeparture, isPreOrderRange);
    }

    public int getOffsetMinutes(Calendar calendar) {
        return DepartureTimeUtils.getOffsetMinutes(calendar);
    }
}
