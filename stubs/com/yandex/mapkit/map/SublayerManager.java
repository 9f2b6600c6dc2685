/*
 * Stand-in for Yandex MapKit (com.yandex.android:maps.mobile, not served here), not the library.
 * Nothing is drawn: the map keeps its camera and the objects added to it so callers run and can be checked.
 */
package com.yandex.mapkit.map;

import java.util.LinkedHashMap;

/** Keeps the order of the named sublayers (nothing is drawn, so the order only is kept). */
public final class SublayerManager {
    private final java.util.Map<String, SublayerFeatureType> sublayers = new LinkedHashMap<>();

    SublayerManager() {
    }

    public int appendSublayer(String layerId, SublayerFeatureType featureType) {
        sublayers.put(layerId, featureType);
        return sublayers.size() - 1;
    }
}
