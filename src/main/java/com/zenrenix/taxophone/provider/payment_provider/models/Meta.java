/*
 * Gson model of a response's "meta" block, holding a confirmation value and a confirmation path.
 * Refill and Tips hold it, and TipsTransaction copies both values.
 */
package com.zenrenix.taxophone.provider.payment_provider.models;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

@Keep
public class Meta {

    @SerializedName("confirmation")
    private String confirmation;

    @SerializedName("confirmation_path")
    private String confirmationPath;

    public String getConfirmation() {
        return confirmation;
    }

    public String getConfirmationPath() {
        return confirmationPath;
    }
}
