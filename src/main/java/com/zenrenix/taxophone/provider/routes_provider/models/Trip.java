/*
 * Holds one trip of a route: a days_of_week integer array, the work-calendar day types it lists,
 * and ordered stop-and-time points for the direct and back ways. Gson fills the final fields from
 * the snake_case keys. The getters return the arrays unchanged.
 */
package com.zenrenix.taxophone.provider.routes_provider.models;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

@Keep
public class Trip {
    @SerializedName("days_of_week")
    private final int[] daysOfWeek;

    @SerializedName("work_day_types")
    private final DayType[] workDayTypes;

    @SerializedName("direct_way")
    private final RoutePoint[] directWay;

    @SerializedName("back_way")
    private final RoutePoint[] backWay;

    public Trip(int[] daysOfWeek, DayType[] workDayTypes, RoutePoint[] directWay, RoutePoint[] backWay) {
        this.daysOfWeek = daysOfWeek;
        this.workDayTypes = workDayTypes;
        this.directWay = directWay;
        this.backWay = backWay;
    }

    public RoutePoint[] getBackWay() {
        return backWay;
    }

    public int[] getDaysOfWeek() {
        return daysOfWeek;
    }

    public RoutePoint[] getDirectWay() {
        return directWay;
    }

    public DayType[] getWorkDayTypes() {
        return workDayTypes;
    }
}
