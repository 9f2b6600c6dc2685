/*
 * Stand-in for Yandex MapKit (com.yandex.android:maps.mobile, not served here), not the library.
 * Nothing is drawn: the map keeps its camera and the objects added to it so callers run and can be checked.
 */
package com.yandex.mapkit.map;

public enum SublayerFeatureType {
    GROUND,
    PLACEMARKS_AND_LABELS
}
