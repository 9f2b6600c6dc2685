/*
 * Holds one point of a track as read from JSON by Gson: a compact timestamp string, a heading and
 * a latitude/longitude pair, plus start time and duration values set through setters. The duration
 * setters cap their inputs at 15000. The time getters turn the time string into a Date or
 * Calendar. The coordinate helpers treat (0, 0) as no position at all, and sameCoordinates and
 * getValidRotation rely on that.
 */
package com.zenrenix.taxophone.provider.crews_provider.models;

import androidx.annotation.Keep;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.annotations.SerializedName;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import app.log.AppLogger;

import app.util3.GeoUtils;

@Keep
public class KeyPoint {
    /**
     * Pattern for the time field: fourteen digits running from year to second. It is parsed with
     * Locale.US so the digits read the same whatever the device locale.
     */
    public static final String DATE_TIME_FORMAT = "yyyyMMddHHmmss";
    public static final float ROTATION_NOT_DETECTED = -1f;
    public static final long MIN_INTERVAL_DURATION = 1000;
    private static final double MAX_INTERVAL_DURATION_BASE = 10000.0;
    private static final long MAX_INTERVAL_DURATION = 15000;
    private static final float MAX_DEVIATION = 0.0f;

    @SerializedName("time")
    private String time;
    @SerializedName("direction")
    private float rotation;
    @SerializedName(value = "lat")
    private double lat;
    @SerializedName(value = "lon")
    private double lon;

    private long startTimestamp;
    private long duration;
    private long actualDuration;

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof KeyPoint)) {
            return false;
        }

        KeyPoint other = (KeyPoint) o;

        if (other.lat == 0 && other.lon == 0) {
            return true;
        }

        // Two points match when their parsed times are equal or when both coordinates are exactly
        // equal.
        return getTimeInDateFormat().equals(other.getTimeInDateFormat()) ||
                (Double.compare(lat, other.lat) == 0 && Double.compare(lon, other.lon) == 0);
    }

    public long getActualDuration() {
        return actualDuration;
    }

    public long getDuration() {
        return duration;
    }

    public LatLng getLatLng() {
        return new LatLng(lat, lon);
    }

    public double getLatitude() {
        return lat;
    }

    public double getLongitude() {
        return lon;
    }

    /**
     * Negative headings, including ROTATION_NOT_DETECTED (-1), come back as 0, so callers never
     * see the sentinel.
     */
    public float getRotation() {
        return Math.max(rotation, 0.0f);
    }

    public long getStartTimestamp() {
        return startTimestamp;
    }

    public String getTime() {
        return time;
    }

    public Calendar getTimeInCalendarFormat() {
        Calendar result = Calendar.getInstance();
        result.setTime(getTimeInDateFormat());

        return result;
    }

    /**
     * Falls back to the current time when time is null, empty or fails to parse. Parse failures
     * are logged rather than thrown, so callers always get a Date.
     */
    public Date getTimeInDateFormat() {
        if (time != null && !time.isEmpty()) {
            DateFormat parser = new SimpleDateFormat(DATE_TIME_FORMAT, Locale.US);
            try {
                Date parsedDate = parser.parse(time);
                if (parsedDate != null) {
                    return parsedDate;
                }
            } catch (ParseException exception) {
                AppLogger.getInstance().logException(exception);
            }
        }
        return new Date();
    }

    public float getValidRotation(KeyPoint kp2) {
        float rot1 = getRotation();

        // Identical positions give no bearing to compute, so the stored heading is kept.
        if (sameCoordinates(kp2)) {
            return rot1;
        }

        float rot2 = new GeoUtils().bearing(getLatLng(), kp2.getLatLng());

        return (Math.abs(rot1 - rot2) < MAX_DEVIATION) ? rot1 : rot2;
    }

    public boolean sameCoordinates(KeyPoint kp) {
        return (kp != null) && kp.withCoordinates() && withCoordinates() && (lat == kp.lat && lon == kp.lon);
    }

    public void setActualDuration(long actualDuration) {
        // Values above 15000 are cut down to it, e.g. 20000 becomes 15000. Smaller and negative
        // values pass through unchanged.
        this.actualDuration = Math.min(actualDuration, MAX_INTERVAL_DURATION);
    }

    public void setDuration(long duration) {
        this.duration = Math.min(duration, MAX_INTERVAL_DURATION);
    }

    public void setLatLng(LatLng latLng) {
        lon = latLng.longitude;
        lat = latLng.latitude;
    }

    public void setRotation(float rotation) {
        this.rotation = rotation;
    }

    public void setStartTimestamp(long startTimestamp) {
        this.startTimestamp = startTimestamp;
    }

    @Override
    public String toString() {
        return "KeyPoint{" +
                "time='" + time + '\'' +
                ", rotation=" + rotation +
                ", lat=" + lat +
                ", lon=" + lon +
                ", duration=" + duration +
                ", actualDuration=" + actualDuration +
                '}';
    }

    /**
     * (0, 0) counts as having no coordinates. A point with only one non-zero axis still counts as
     * having them.
     */
    public boolean withCoordinates() {
        return lat != 0 || lon != 0;
    }
}
