/*
 * Request body that Gson serializes to ask which crews are available for a planned ride. It
 * carries the client, addresses, source time, crew group, requirements, comment and payment
 * choices, each under its snake_case key.
 */
package com.zenrenix.taxophone.provider.crews_provider.models;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;
import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressAfterCreating;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request.RequirementState;

import java.util.List;

@Keep public class AvailableCrewInfoRequest {

    /**
     * Pattern for sourceTime: a four-digit year, then two digits each for month, day, 24-hour
     * hour, minute and second. That makes fourteen digits with no separators.
     */
    public static final String SOURCE_TIME_FORMAT = "yyyyMMddHHmmss";

    @SerializedName(value = "client_id") public int clientId;

    @SerializedName(value = "source_time_is_now") public boolean sourceTimeIsNow;

    @SerializedName(value = "addresses") public List<AddressAfterCreating> addresses;

    @SerializedName(value = "source_time") public String sourceTime;

    /**
     * Boxed so it can stay null. By default Gson leaves null fields out of the JSON.
     */
    @SerializedName(value = "crew_group") public Integer crewGroupId;

    @SerializedName(value = "attribute_values") private List<RequirementState> attributeValues;

    @SerializedName(value = "requirements") public List<Long> requirements;

    @SerializedName(value = "comment") public String comment;

    @SerializedName(value = "client_use_bank_card") public boolean clientUseBankCard;

    @SerializedName(value = "client_use_bonus") public boolean clientUseBonus;

}
