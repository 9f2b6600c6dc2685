/*
 * Reads and writes cached group info in CacheProvider, keyed by VTM key.
 */
package com.zenrenix.taxophone.provider.vtm_group_provider.internal;

import app.storage.CacheProvider;

import com.zenrenix.taxophone.provider.vtm_group_provider.models.GarlaVexInfo;

public abstract class GarlaVexStorage {

    public static GarlaVexInfo readGarlaVex(final String vtmKey) {
        return CacheProvider.getInstance().getGarlaVexInfo(vtmKey);
    }

    public static void writeGarlaVex(final GarlaVexInfo garlaVexInfo, final String vtmKey) {
        // A null or empty key silently skips the write. Reads pass the key through unchecked.
        if(vtmKey != null && !vtmKey.isEmpty()) {
            CacheProvider.getInstance().saveGarlaVexInfo(garlaVexInfo, vtmKey);
        }
    }
}
