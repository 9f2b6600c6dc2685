/*
 * Common result code for bundle responses, where a code of 0 means success.
 */
package com.zenrenix.taxophone.provider.special_transport_provider.models;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

@Keep
public class ResponseBase {
    @SerializedName("code")
    protected int responseCode;

    public int getResponseCode() {
        return responseCode;
    }

    /**
     * An absent "code" key leaves the int at 0, so such a response also counts as successful.
     */
    public boolean isResultSuccess() {
        return this.responseCode == 0;
    }

    public void setResponseCode(int responseCode) {
        this.responseCode = responseCode;
    }
}
