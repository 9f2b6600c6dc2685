/*
 * Wraps the numeric result code of a crew assignment reply.
 */
package com.zenrenix.taxophone.provider.order_provider.models.change_crew_in_existing_order_models;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

@Keep
public class SetCrewResponse {

    /**
     * Only code 0 counts as success, and a reply without a code field keeps the default 0 and also
     * reads as success.
     */
    private static final int CREW_SUCCESSFULLY_ASSIGNED_TO_ORDER = 0;

    @SerializedName("code")
    public int code;

    //Returns true if code equals CREW_SUCCESSFULLY_ASSIGNED_TO_ORDER value
    public boolean isCrewSuccessfullyAssignedToOrder() {
        return code == CREW_SUCCESSFULLY_ASSIGNED_TO_ORDER;
    }
}
