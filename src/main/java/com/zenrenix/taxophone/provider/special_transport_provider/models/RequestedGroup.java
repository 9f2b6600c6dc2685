/*
 * One requested crew group in a vehicle query: a crew group id with an optional ISO start and
 * finish time, serialized by Gson under the names shown.
 */
package com.zenrenix.taxophone.provider.special_transport_provider.models;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

@Keep
public class RequestedGroup {
    @SerializedName("crew_group_id") public int groupId;
    @SerializedName("start_time_iso8601") private String startTime;
    @SerializedName("finish_time_iso8601") private String finishTime;

    public RequestedGroup(int groupId, String startTime, String finishTime) {
        this.groupId = groupId;
        this.startTime = startTime;
        this.finishTime = finishTime;
    }
}
