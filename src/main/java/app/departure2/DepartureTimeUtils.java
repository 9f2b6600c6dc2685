/*
 * Shifts, corrects, rounds and formats departure times for the order being built, treating every
 * TaxophoneTimeZone offset as minutes added through Calendar.MINUTE. Zone state comes from two
 * singletons: DepartureTimeManager supplies the user's offset zone and the time left to departure,
 * and OrderController supplies the uncreated or updated order with its departure zone, the
 * response delay and the creation time. addOffsetHours and subtractOffsetHours split an hour
 * offset into hours and minutes and, for prior orders, add a device-versus-user shift.
 * buildDepartureCalendar chains subtractOffsetHours with applyDepartureZoneShift. Several methods
 * dereference the uncreated order and the user zone without checks, so both must be set first.
 */
package app.departure2;

import app.departure.DepartureTimeManager;

import com.zenrenix.taxophone.provider.order_provider.models.order_models.CreatedOrder;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.UncreatedOrder;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.UpdatedOrder;
import com.zenrenix.taxophone.provider.time_provider.models.TaxophoneTimeZone;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import app.log.AppLogger;

import app.order.OrderController;

/**
 * Holds no state of its own; every value it works with comes from arguments or the two singletons.
 */
public abstract class DepartureTimeUtils {

    /**
     * Adds an hour offset that may be fractional: whole hours go through HOUR_OF_DAY and the
     * remainder is rounded to minutes, so 5.5 becomes 5 hours plus 30 minutes. A null date skips
     * all shifting and returns the current time.
     */
    public static Date addOffsetHours(Date date, double offsetHours) {
        Calendar calendar = Calendar.getInstance();
        if (date != null) {
            calendar.setTime(date);

            // The cast truncates toward zero, so -3.5 gives -3 and the fraction keeps its sign as
            // -0.5, which rounds to -30 minutes.
            int offsetIntHours = (int) offsetHours;
            calendar.add(Calendar.HOUR_OF_DAY, offsetIntHours);

            double offsetFraction = offsetHours - (double) offsetIntHours;
            // For a prior uncreated order getPriorOrderZoneShift adds the device-minus-user
            // minutes here; offset 5.5 with a device zone one hour ahead of the user zone gives 30
            // + 60 = 90 minutes.
            int offsetMinutes = (int) Math.round(offsetFraction * 60.0d) + getPriorOrderZoneShift();
            calendar.add(Calendar.MINUTE, offsetMinutes);
        }
        return calendar.getTime();
    }

    /**
     * Moves a time by the user zone offset minus the departure zone offset: with the user at +180
     * and departure at +120 minutes, 10:00 becomes 11:00. The uncreated order must exist and the
     * date must be non-null, since Calendar.setTime reads it.
     */
    public static Date toDepartureZoneTime(Date timeInServerZone) {

        TaxophoneTimeZone userZone = DepartureTimeManager.getInstance().getOffsetTimeZone();
        TaxophoneTimeZone departureZone = OrderController.getInstance().getUncreatedOrder().getDepartureTimezone();

        int zoneOffset = 0;
        // If either zone is unknown the time keeps its value apart from dropping seconds.
        if ((userZone != null) && (departureZone != null)) {
            zoneOffset = userZone.getOffset() - departureZone.getOffset();
        }

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(timeInServerZone);

        calendar.add(Calendar.MINUTE, zoneOffset);

        // Truncates to the whole minute, so 10:00:45.500 becomes 10:00:00.000 even when no zone
        // shift applies.
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        return calendar.getTime();
    }

    /**
     * Adds the correction from getServerTimeCorrection in milliseconds; the date must be non-null.
     */
    public static Date shiftByServerOffsetMillis(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);

        int serverTimeOffset = getServerTimeCorrection();
        calendar.add(Calendar.MILLISECOND, serverTimeOffset);

        return calendar.getTime();
    }

    /**
     * Mirror of addOffsetHours: subtracts the whole hours, the rounded minute fraction and, for a
     * prior uncreated order, the device-minus-user shift. For 2.25 it removes 2 hours and 15
     * minutes; a null date returns the current time unshifted.
     */
    public static Date subtractOffsetHours(Date date, double offsetHours) {
        Calendar calendar = Calendar.getInstance();
        if (date != null) {
            calendar.setTime(date);

            int offsetIntHours = (int) offsetHours;
            calendar.add(Calendar.HOUR_OF_DAY, -offsetIntHours);

            double offsetFraction = offsetHours - (double) offsetIntHours;
            int offsetMinutes = (int) Math.round(offsetFraction * 60.0d) + getPriorOrderZoneShift();
            calendar.add(Calendar.MINUTE, -offsetMinutes);
        }
        return calendar.getTime();
    }

    /**
     * Same minute shift as toDepartureZoneTime but with the opposite sign, departure minus user,
     * and with the departure zone passed in: departure +300 and user +180 give +120 minutes.
     * Returns the Calendar truncated to the minute instead of a Date.
     */
    public static Calendar calendarInZone(Date timeInServerZone, TaxophoneTimeZone departureZone) {

        TaxophoneTimeZone userZone = DepartureTimeManager.getInstance().getOffsetTimeZone();

        int zoneOffset = 0;

        if ((userZone != null) && (departureZone != null)) {
            zoneOffset = departureZone.getOffset() - userZone.getOffset();
        }

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(timeInServerZone);

        calendar.add(Calendar.MINUTE, zoneOffset);

        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar;
    }

    /**
     * Adds OrderController's response delay as milliseconds, cast to int; a null date yields the
     * current time without the delay.
     */
    public static Date addResponseDelay(Date date) {
        Calendar calendar = Calendar.getInstance();
        if (date != null) {
            calendar.setTime(date);
            calendar.add(Calendar.MILLISECOND, (int) OrderController.getInstance().getResponseDelay());
        }
        return calendar.getTime();
    }

    /**
     * Shifts by device minus user minutes when those zones differ, then removes device minus
     * departure minutes when the departure zone differs from the device zone; device +180, user
     * +120 and departure +60 give 60 - 120 = -60 minutes. The updated order's zone is used when
     * requested, falling back to TaxophoneTimeZone.CURRENT if there is no updated order; otherwise
     * the uncreated order must exist. The user zone is dereferenced without a null check.
     */
    private static Calendar applyDepartureZoneShift(Calendar calendar, boolean isUpdatedOrder) {
        TaxophoneTimeZone departureZone;
        if (isUpdatedOrder) {
            UpdatedOrder updatedOrder = OrderController.getInstance().getUpdatedOrder();
            departureZone = updatedOrder != null
                    ? updatedOrder.getDepartureTimezone()
                    : TaxophoneTimeZone.CURRENT;
        } else {
            departureZone = OrderController.getInstance().getUncreatedOrder().getDepartureTimezone();
        }

        TaxophoneTimeZone currentTimeZone = DepartureTimeManager.getInstance().getOffsetTimeZone();
        TaxophoneTimeZone deviceTimeZone = new TaxophoneTimeZone(getOffsetMinutes(Calendar.getInstance()));
        int zoneOffset = (!currentTimeZone.equals(deviceTimeZone)) ? deviceTimeZone.getOffset() - currentTimeZone.getOffset() : 0;

        // With a null departure zone only the device-versus-user term remains.
        if (departureZone != null && !departureZone.equals(deviceTimeZone)) {
            zoneOffset -= deviceTimeZone.getOffset() - departureZone.getOffset();
        }

        if (zoneOffset != 0)
            calendar.add(Calendar.MINUTE, zoneOffset);

        return calendar;
    }

    /**
     * Returns milliseconds to departure minus the zone difference in minutes times 60 * 1000. With
     * a +60 minute difference that term is 60 * 60 * 1000 = 3600000. The result is cast to int.
     */
    public static int getServerTimeCorrection() {
        TaxophoneTimeZone serverTimeZone = TaxophoneTimeZone.CURRENT;
        TaxophoneTimeZone currentTimeZone = DepartureTimeManager.getInstance().getOffsetTimeZone();

        long departureTimeCorrection = DepartureTimeManager.getInstance().getMillisToDeparture();
        // Values beyond the int range, about 24.8 days of milliseconds, wrap when cast. If either
        // zone is null the millis to departure pass through unchanged.
        return (int) ((serverTimeZone != null && currentTimeZone != null) ? departureTimeCorrection -
                ((serverTimeZone.getOffset() - currentTimeZone.getOffset()) * 60L * 1000L)
                : departureTimeCorrection);
    }

    /**
     * Rounds up in place and returns the same Calendar: 12:07 gains 3 minutes to 12:10 and 12:58
     * rolls over to 13:00, while a minute already on a multiple of five is left alone. Seconds are
     * not cleared.
     */
    public static Calendar roundUpToFiveMinutes(Calendar calendar) {
        int minutes = calendar.get(Calendar.MINUTE);
        int modulo = minutes % 5;
        if (modulo != 0) {
            calendar.add(Calendar.MINUTE, 5 - modulo);
        }
        return calendar;
    }

    /**
     * Builds a GMT+HH:MM label from a minute offset and appends the zone name unless the name
     * matches that label ignoring case. Offset 330 gives 19800000 ms, which is 5 hours and 30
     * minutes, so GMT+05:30; a null zone gives an empty string.
     */
    public static String formatGmtOffset(TaxophoneTimeZone timeZone) {
        if (timeZone == null) return "";
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.MINUTE, timeZone.getOffset());

        int milliseconds = timeZone.getOffset() * 60 * 1000;
        // Both parts use Math.abs after truncating division, so -90 minutes gives 1 hour and 30
        // minutes and the sign comes only from the prefix, as GMT-01:30; zero counts as plus.
        String offset = String.format(Locale.US, "%02d:%02d",
                Math.abs(milliseconds / (1000 * 60 * 60)),
                Math.abs(milliseconds / (1000 * 60) % 60));

        String gmtOffset = "GMT" + (milliseconds >= 0 ? "+" : "-") + offset;

        String timeZoneName = timeZone.getName();

        return timeZoneName.toLowerCase().equals(gmtOffset.toLowerCase())
                ? gmtOffset
                : gmtOffset + " " + timeZoneName;
    }

    /**
     * When the conversion applies, shifts by current minus departure minutes and formats as
     * yyyyMMddHHmmss; with current +180 and departure +120, 09:30 becomes 10:30. Otherwise the
     * order's own departure string is returned unchanged. A null departure date formats the
     * current time, shifted.
     */
    public static String getDepartureTimeString(UncreatedOrder uncreatedOrder, boolean isPrior) {

        TaxophoneTimeZone currentZone = DepartureTimeManager.getInstance().getOffsetTimeZone();
        TaxophoneTimeZone departureZone = uncreatedOrder.getDepartureTimezone();

        // Only a conversion request for a scheduled order between differing zones needs shifting
        if (!isPrior || uncreatedOrder.isDepartureTimeNow() || currentZone == null || departureZone == null || currentZone.equals(departureZone)) {
            return uncreatedOrder.getDepartureTimeInStringFormat();
        } else {
            int zoneOffset = currentZone.getOffset() - departureZone.getOffset();

            Calendar calendar = Calendar.getInstance();
            Date departureTime = uncreatedOrder.getDepartureTimeInDateFormat();
            if (departureTime != null) {
                calendar.setTime(departureTime);
                calendar.add(Calendar.MINUTE, zoneOffset);
            }

            return new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(calendar.getTime());
        }
    }

    /**
     * Subtracts the hour offset, including the prior-order device shift, then applies the
     * departure zone shift; a null serverTimeRaw starts from the current time.
     */
    public static Calendar buildDepartureCalendar(Date serverTimeRaw, double offsetHours, boolean isUpdatedOrder) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(subtractOffsetHours(serverTimeRaw, offsetHours));
        return applyDepartureZoneShift(calendar, isUpdatedOrder);
    }

    /**
     * Minutes between the device zone and the user zone, applied only for a prior uncreated order:
     * device +180 and user +120 give 60. Zero when there is no uncreated order, it is not prior,
     * or the zones compare equal; the user zone must be non-null.
     */
    private static int getPriorOrderZoneShift() {
        UncreatedOrder uncreatedOrder = OrderController.getInstance().getUncreatedOrder();
        if (uncreatedOrder == null || !uncreatedOrder.isPrior()) return 0;

        TaxophoneTimeZone defaultZone = DepartureTimeManager.getInstance().getOffsetTimeZone();
        TaxophoneTimeZone deviceTimeZone = new TaxophoneTimeZone(getOffsetMinutes(Calendar.getInstance()));
        return (!defaultZone.equals(deviceTimeZone)) ? deviceTimeZone.getOffset() - defaultZone.getOffset() : 0;
    }

    // Offset of the calendar's time zone at its instant, in minutes
    public static int getOffsetMinutes(Calendar purgeCalendar) {
        // A null calendar counts as a zero offset.
        if (purgeCalendar == null) {
            return 0;
        }
        // The offset includes daylight saving at that instant; 19800000 ms divides to 330 minutes.
        return (purgeCalendar.getTimeZone()
                .getOffset(purgeCalendar.getTimeInMillis()) / 60000);
    }

    /**
     * Converts a time from the given zone to the user zone by adding from minus current minutes:
     * from +240 and current +180 add 60. The time comes back unchanged when fromZone or the user
     * zone is null or the zones are equal; a null time with differing zones yields the current
     * time shifted. Unlike toDepartureZoneTime, seconds are kept.
     */
    public static Date convertToCurrentZone(Date time, TaxophoneTimeZone fromZone) {
        if (fromZone == null) return time;

        TaxophoneTimeZone currentZone = DepartureTimeManager.getInstance().getOffsetTimeZone();

        if (currentZone != null && !currentZone.equals(fromZone)) {
            int zoneOffset = fromZone.getOffset() - currentZone.getOffset();

            Calendar calendar = Calendar.getInstance();
            if (time != null) {
                calendar.setTime(time);
            }

            calendar.add(Calendar.MINUTE, zoneOffset);

            time = calendar.getTime();
        }

        return time;
    }

    /**
     * Formats the elapsed time since the creation instant with the leading newline kept, as
     * "\nD:HH:MM:SS", "\nHH:MM:SS" or "\nMM:SS". The create time only gates the work. The start
     * instant comes from getCreatedOrderTime parsed as epoch milliseconds.
     */
    public static String getElapsedTimeText(CreatedOrder createdOrder) {
        long hours;
        long minutes;
        long seconds;
        long days;

        // Returned when there is no create time, the elapsed time is not positive, or anything
        // throws.
        String result = "\n00:00";

        try {
            String responseTimeInfoString = createdOrder.getCreateTime();

            if (responseTimeInfoString != null && !responseTimeInfoString.isEmpty()) {
                String orderTime = OrderController.getInstance().getCreatedOrderTime();

                Date serverTime = new Date();
                Date createdTime = new Date();

                // If the stored creation time is missing or not a number, createdTime stays at the
                // current moment, so the difference is near zero and the text shows zero minutes
                // and seconds.
                if (orderTime != null && !orderTime.isEmpty()) {
                    try {
                        createdTime.setTime(Long.parseLong(orderTime));
                    } catch (Exception e) {
                        AppLogger.getInstance().logException(e);
                    }
                }

                // Example: 93784000 ms splits into 1 day, 2 hours, 3 minutes and 4 seconds and
                // formats as a newline followed by 1:02:03:04.
                long diff = serverTime.getTime() - createdTime.getTime();

                // A creation time in the future gives a non-positive difference and keeps the
                // default.
                if (diff > 0) {
                    days = TimeUnit.MILLISECONDS.toDays(diff);
                    diff -= TimeUnit.DAYS.toMillis(days);

                    hours = TimeUnit.MILLISECONDS.toHours(diff);
                    diff -= TimeUnit.HOURS.toMillis(hours);

                    minutes = TimeUnit.MILLISECONDS.toMinutes(diff);
                    diff -= TimeUnit.MINUTES.toMillis(minutes);

                    seconds = TimeUnit.MILLISECONDS.toSeconds(diff);

                    if (days > 0) {
                        result = String.format(Locale.US, "\n%d:%02d:%02d:%02d", days, hours, minutes, seconds);
                    } else if (hours > 0) {
                        result = String.format(Locale.US, "\n%02d:%02d:%02d", hours, minutes, seconds);
                    } else if (minutes > 0) {
                        result = String.format(Locale.US, "\n%02d:%02d", minutes, seconds);
                    } else {
                        // Under a minute still shows two fields, so 42 seconds reads 00:42.
                        result = String.format(Locale.US, "\n%02d:%02d", 0, seconds);
                    }
                }
            }
        } catch (Exception e) {
            AppLogger.getInstance().logException(e);
        }

        return result;
    }

    /**
     * Returns true when the order's departure time, shifted as below, is earlier than the given
     * time; an order marked as departing now always yields false. The uncreated order must exist.
     */
    public static boolean isDepartureInPast(Date departureTime) {
        boolean departureTimeIsPast = false;

        if (!OrderController.getInstance().getUncreatedOrder().isDepartureTimeNow()) {

            UncreatedOrder uncreatedOrder = OrderController.getInstance().getUncreatedOrder();

            TaxophoneTimeZone currentZone = DepartureTimeManager.getInstance().getOffsetTimeZone();
            TaxophoneTimeZone departureZone = uncreatedOrder.getDepartureTimezone();

            Calendar calendarDate = Calendar.getInstance();
            Date orderDepartureTime = uncreatedOrder.getDepartureTimeInDateFormat();

            // The current-minus-departure shift is applied only when the user zone compares
            // greater than the departure zone; otherwise, or with a zone missing, the order time
            // is used as is. A null order time leaves the calendar at the current moment.
            if (currentZone != null && departureZone != null && currentZone.compareTo(departureZone) > 0) {
                int zoneOffset = currentZone.getOffset() - departureZone.getOffset();
                if (orderDepartureTime != null) {
                    calendarDate.setTime(orderDepartureTime);
                    calendarDate.add(Calendar.MINUTE, zoneOffset);
                }
            } else {
                if (orderDepartureTime != null) {
                    calendarDate.setTime(orderDepartureTime);
                }
            }

            // Equal times do not count as past.
            if (calendarDate.getTime().compareTo(departureTime) < 0) {
                departureTimeIsPast = true;
            }
        }

        return departureTimeIsPast;
    }

    /**
     * Only resets to "now" when the departure zone is set and differs from the given zone. Nothing
     * changes if roundUpToFiveMinutes returns null.
     */
    public static void setDepartureTimeToNow(TaxophoneTimeZone currentZone) {
        UncreatedOrder currentUncreatedOrder = OrderController.getInstance().getUncreatedOrder();
        TaxophoneTimeZone departureTimeZone = currentUncreatedOrder.getDepartureTimezone();

        if (departureTimeZone != null && !departureTimeZone.equals(currentZone)) {
            // Rounding here goes through DepartureTimeManager's roundUpToFiveMinutes, not the one
            // in this class.
            Calendar synchronizedCalendar = DepartureTimeManager.getInstance().roundUpToFiveMinutes(Calendar.getInstance());
            if (synchronizedCalendar != null) {
                Date time = synchronizedCalendar.getTime();
                // Both the flag and the time are written to the shared uncreated order, which must
                // exist.
                currentUncreatedOrder.setDepartureTimeNow(true);
                currentUncreatedOrder.setDepartureTime(time);
            }
        }
    }
}
