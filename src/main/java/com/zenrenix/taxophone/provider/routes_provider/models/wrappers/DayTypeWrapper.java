/*
 * Top-level shape of the day-types file. BaseWrapper supplies the version that parseVersion reads,
 * and this class adds the day_types list.
 */
package com.zenrenix.taxophone.provider.routes_provider.models.wrappers;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;
import com.zenrenix.taxophone.provider.routes_provider.models.DayType;

import java.util.List;

@Keep
public final class DayTypeWrapper extends BaseWrapper {
    @SerializedName("day_types")
    private final List<DayType> dayTypes;

    public DayTypeWrapper(List<DayType> dayTypes) {
        this.dayTypes = dayTypes;
    }

    public List<DayType> getDayTypes() {
        return dayTypes;
    }
}
