/*
 * Models a time zone as a name plus an offset, mapped by Gson from the JSON fields "timezone" and
 * "utc_offset". Ordering and equality look only at the offset, so two zones with different names
 * but the same offset compare and test as equal. CURRENT is built once, when the class loads, from
 * the device calendar's default zone.
 */
package com.zenrenix.taxophone.provider.time_provider.models;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

import java.util.Calendar;
import java.util.TimeZone;

@Keep
public class TaxophoneTimeZone implements Comparable<TaxophoneTimeZone> {

    public static final TaxophoneTimeZone CURRENT;

    static {
        TimeZone timeZone = Calendar.getInstance().getTimeZone();
        // getRawOffset is in milliseconds and leaves out daylight saving; dividing by 1000 and
        // then by 60 gives whole minutes, for example 10800000 ms becomes 180 for UTC+3.
        CURRENT = new TaxophoneTimeZone(timeZone.getRawOffset() / 1000 / 60);
    }

    /**
     * Gives Gson a no-argument constructor to call when it builds instances from JSON.
     */
    private TaxophoneTimeZone() {
    }

    @Override
    public int compareTo(TaxophoneTimeZone o) {
        // Returns 1, -1 or 0 by comparing offsets directly, so no subtraction is involved.
        return offset > o.getOffset() ? 1 : offset < o.getOffset() ? -1 : 0;
    }

    public TaxophoneTimeZone(int offset) {
        this.offset = offset;
    }

    public TaxophoneTimeZone(String name, int offset) {
        this.name = name;
        this.offset = offset;
    }

    @SerializedName("timezone")
    private String name;

    public String getName() {
        return name;
    }

    public int getOffset() {
        return offset;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof TaxophoneTimeZone) {
            TaxophoneTimeZone ttz = (TaxophoneTimeZone) obj;
            // The name is ignored; only the offsets must match.
            return ttz.offset == offset;
        }
        return false;
    }

    @SerializedName("utc_offset")
    private int offset;

    @Override
    public String toString() {
        return "TimeZone: " + name + " offset: " + offset;
    }
}
