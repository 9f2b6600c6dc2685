/*
 * Holds one work-calendar day type, an integer id and a name, which Gson fills from the annotated
 * keys; it has only getters.
 */
package com.zenrenix.taxophone.provider.routes_provider.models;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

@Keep
public class DayType {
    @SerializedName("work_calendar_day_type_id")
    private int typeId;

    @SerializedName("name")
    private String name;

    public String getName() {
        return name;
    }

    public int getTypeId() {
        return typeId;
    }
}
