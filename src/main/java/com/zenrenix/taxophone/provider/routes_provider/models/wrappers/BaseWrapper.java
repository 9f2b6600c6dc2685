/*
 * Holds the data version read from the JSON key version; setVersion lets code set it outside Gson
 * parsing.
 */
package com.zenrenix.taxophone.provider.routes_provider.models.wrappers;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

/**
 * The version shared by the cached routes, stops and day types; LocalParser.parseVersion reads
 * only this field.
 */
@Keep
public class BaseWrapper {
    @SerializedName("version")
    private int version;

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }
}
