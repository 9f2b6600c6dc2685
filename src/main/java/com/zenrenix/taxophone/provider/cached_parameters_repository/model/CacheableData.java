/*
 * Tags cached data with a CacheDataType state, and isCachedDataValid treats CACHE_CHECKED,
 * NETWORK_VALID and NETWORK_INVALID as usable, while UNKNOWN, CACHE_UNCHECKED and a null object
 * are not.
 */
package com.zenrenix.taxophone.provider.cached_parameters_repository.model;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

@Keep
public abstract class CacheableData {
    @Keep
    public enum CacheDataType {
        UNKNOWN,
        CACHE_UNCHECKED,
        CACHE_CHECKED,
        NETWORK_VALID,
        NETWORK_INVALID
    }

    @NonNull
    private CacheDataType cacheType = CacheDataType.UNKNOWN;

    public static boolean isCachedDataValid(CacheableData cacheableData) {
        if (cacheableData == null) return false;
        switch (cacheableData.getCacheType()) {
            case CACHE_CHECKED:
            case NETWORK_VALID:
            case NETWORK_INVALID:
                return true;
            case UNKNOWN:
            case CACHE_UNCHECKED:
            default:
                return false;
        }
    }

    @NonNull
    public CacheDataType getCacheType() {
        return cacheType;
    }

    public void setCacheType(@NonNull CacheDataType cacheType) {
        this.cacheType = cacheType;
    }
}
