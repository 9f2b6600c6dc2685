/*
 * The class parses and formats two server date forms and builds display texts. The compact form
 * yyyyMMddHHmmss carries no zone, so it is read and written in the device zone unless a
 * TaxophoneTimeZone is passed. ISO strings are matched by one regex and keep their own offset. A
 * TaxophoneTimeZone holds minutes east of UTC, which are turned into milliseconds for Java. A new
 * SimpleDateFormat is built on every call.
 */
package app.util3;

import android.text.TextUtils;

import app.departure.DepartureTimeManager;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.TaxophoneApplication;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.CreatedOrder;
import com.zenrenix.taxophone.provider.time_provider.models.TaxophoneTimeZone;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Date strings of the servers: the compact yyyyMMddHHmmss form (server time, no zone) and ISO 8601
 * with an offset (2024-03-21T14:05:00+03:00); and the texts the screens show.
 */
public abstract class DateUtils2 {

    private static final String COMPACT_FORMAT = "yyyyMMddHHmmss";
    private static final String ISO_FORMAT = "yyyy-MM-dd'T'HH:mm:ssXXX";
    /**
     * The groups are 1 to 5 for year, month, day, hour and minute, 6 for optional seconds, and 7
     * for an optional Z or ±HH:MM / ±HHMM. A fraction is matched but not captured, and a space can
     * stand in for T.
     */
    private static final Pattern ISO_PATTERN = Pattern.compile(
            "^(\\d{4})-(\\d{2})-(\\d{2})[T ](\\d{2}):(\\d{2})(?::(\\d{2}))?(?:\\.\\d+)?(Z|[+-]\\d{2}:?\\d{2})?$");

    /** An offset in minutes as a Java zone; a null zone is the device's own. */
    private static TimeZone toJavaTimeZone(TaxophoneTimeZone zone) {
        // An offset of 180 gives 180 × 60000 = 10,800,000 ms, which is UTC+3.
        return zone == null ? TimeZone.getDefault() : new SimpleTimeZone(zone.getOffset() * 60000, "GMT");
    }

    private static Matcher matchIso(String iso) {
        // A null string throws the same IllegalArgumentException as a mismatch, and surrounding
        // whitespace is trimmed before matching.
        Matcher matcher = iso == null ? null : ISO_PATTERN.matcher(iso.trim());
        if (matcher == null || !matcher.matches()) {
            throw new IllegalArgumentException("Not an ISO 8601 date: " + iso);
        }
        return matcher;
    }

    /** Minutes east of UTC written in the string; "Z" is 0. No offset: null. */
    private static Integer offsetMinutes(String offset) {
        if (offset == null) return null;
        if (offset.equals("Z")) return 0;
        // "+03:00" becomes "0300", and 3 × 60 + 0 = 180. "-0530" becomes "0530", which is 330 and
        // then -330 after the sign.
        String digits = offset.substring(1).replace(":", "");
        int minutes = Integer.parseInt(digits.substring(0, 2)) * 60 + Integer.parseInt(digits.substring(2));
        return offset.charAt(0) == '-' ? -minutes : minutes;
    }

    /**
     * The instant of an ISO 8601 string, in a calendar of the string's own offset (the device zone
     * when the string has none). Throws IllegalArgumentException on any other form.
     */
    public static Calendar parseIsoDateTime(String iso) {
        Matcher m = matchIso(iso);
        // Fractional seconds are dropped, so ".250" is lost and the instant lands on the whole
        // second.
        Integer offset = offsetMinutes(m.group(7));
        Calendar calendar = Calendar.getInstance(offset == null ? TimeZone.getDefault() : new SimpleTimeZone(offset * 60000, "GMT"));
        // clear() zeroes the milliseconds and every unset field before the six fields are set.
        // Month is 0-based in Calendar, so "03" becomes 2.
        calendar.clear();
        calendar.set(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)) - 1, Integer.parseInt(m.group(3)),
                Integer.parseInt(m.group(4)), Integer.parseInt(m.group(5)), m.group(6) == null ? 0 : Integer.parseInt(m.group(6)));
        return calendar;
    }

    /** The offset of an ISO 8601 string; IllegalArgumentException when it has none. */
    public static TaxophoneTimeZone parseIsoTimeZone(String iso) {
        Integer offset = offsetMinutes(matchIso(iso).group(7));
        if (offset == null) {
            throw new IllegalArgumentException("No time zone in " + iso);
        }
        return new TaxophoneTimeZone(offset);
    }

    /** The calendar day of an ISO 8601 string, its time of day cleared. */
    public static Calendar parseDateOnly(String iso) {
        Calendar calendar = parseIsoDateTime(iso);
        // Midnight is taken in the calendar's own zone. "2024-03-21T01:30+03:00" gives 21 March
        // 00:00 at +03:00, even though that is still 20 March in UTC.
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar;
    }

    /** The date in the given zone as ISO 8601 with that zone's offset. */
    public static String formatIsoDateTime(Date date, TaxophoneTimeZone zone) {
        // Locale.US keeps ASCII digits whatever the device locale. XXX writes "+03:00", and writes
        // "Z" for a zero offset.
        SimpleDateFormat format = new SimpleDateFormat(ISO_FORMAT, Locale.US);
        format.setTimeZone(toJavaTimeZone(zone));
        return format.format(date);
    }

    /** Null, empty or unparsable gives null. */
    public static Date parseCompactDateSafe(String compact) {
        if (TextUtils.isEmpty(compact)) return null;
        try {
            SimpleDateFormat format = new SimpleDateFormat(COMPACT_FORMAT, Locale.US);
            // Non-lenient parsing rejects impossible fields such as a 30 February, so those give
            // null instead of rolling over into the next month.
            format.setLenient(false);
            return format.parse(compact);
        } catch (ParseException e) {
            return null;
        }
    }

    public static String formatCompactDateTime(Date date) {
        // There is no zone, so the device's clock is written. Use format(date, zone) when the
        // server's zone matters.
        return new SimpleDateFormat(COMPACT_FORMAT, Locale.US).format(date);
    }

    /** The compact form of the date as the clock reads in the given zone. */
    public static String format(Date date, TaxophoneTimeZone zone) {
        SimpleDateFormat format = new SimpleDateFormat(COMPACT_FORMAT, Locale.US);
        format.setTimeZone(toJavaTimeZone(zone));
        // An instant of 11:05 UTC with a zone of 180 is written as ...140500.
        return format.format(date);
    }

    /** The start of the current hour: keys made within one hour are equal. */
    public static Date getRecentThreshold() {
        // The cut is made in the device zone. 14:37:12.500 becomes 14:00:00.000.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    /** Start and finish may be unset; an unset end does not limit the range. Ends are included. */
    public static boolean isDateInRange(Date date, Date start, Date finish) {
        // date must not be null. With start 10:00 and finish 12:00, both 10:00 and 12:00 count as
        // in range, and 12:01 does not.
        return (start == null || !date.before(start)) && (finish == null || !date.after(finish));
    }

    public static String formatDateTimeSlash(Date date) {
        return new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault()).format(date);
    }

    public static String formatTimeHhMm(Calendar calendar) {
        SimpleDateFormat format = new SimpleDateFormat("HH:mm", Locale.getDefault());
        // The calendar's own zone is used, so a calendar from parseIsoDateTime shows the string's
        // clock. "14:05+03:00" shows 14:05 on any device.
        format.setTimeZone(calendar.getTimeZone());
        return format.format(calendar.getTime());
    }

    /** The text of a prior order's departure, from its server-time source time. */
    public static String formatCreatedOrderTime(CreatedOrder order, boolean isPreOrder) {
        // A missing or unparsable source time gives an empty text instead of a departure line.
        Date sourceTime = parseCompactDateSafe(order.getSourceTime());
        return sourceTime == null ? "" : DepartureTimeManager.getInstance().formatDepartureText(sourceTime, isPreOrder);
    }

    /**
     * The arrival time a "minutes left" text stands for: the clock shifted by the departure offset
     * plus the minutes in the text; a text without a number ("now") is that clock itself.
     */
    public static Date parseRelativeMinutes(String minutesText) {
        // Only the first run of digits counts, so "12 min" gives 12. A null or empty text gives 0.
        Matcher matcher = Pattern.compile("\\d+").matcher(minutesText == null ? "" : minutesText);
        long minutes = matcher.find() ? Long.parseLong(matcher.group()) : 0L;
        // The base is now shifted by DepartureTimeManager, and 12 minutes then add 720,000 ms to
        // it.
        Date now = DepartureTimeManager.getInstance().addOffsetHours(new Date());
        return new Date(now.getTime() + minutes * 60000L);
    }

    /**
     * The working window "HH:mm - HH:mm" from the start through the duration in minutes; with
     * withDate the start day leads, as "21.03.24 14:00 - 16:00".
     */
    public static String formatTechWorkTime(Date start, int durationMinutes, boolean withDate) {
        SimpleDateFormat time = new SimpleDateFormat("HH:mm", Locale.getDefault());
        // The multiplier is a long, so the minutes are multiplied in long arithmetic. A start of
        // 23:00 with 120 minutes shows "23:00 - 01:00", without the next day.
        Date finish = new Date(start.getTime() + durationMinutes * 60000L);
        String window = time.format(start) + " - " + time.format(finish);
        return withDate ? new SimpleDateFormat("dd.MM.yy", Locale.getDefault()).format(start) + " " + window : window;
    }

    /** An empty window stays empty, so the work-time line stays blank. */
    public static String getTechWorkTimeMessage(String window) {
        if (TextUtils.isEmpty(window)) return "";
        // The window is passed as the format argument of the string resource.
        return TaxophoneApplication.instance().getString(R.string.special_transport_create_order_tech_work_time_msg, window);
    }
}
