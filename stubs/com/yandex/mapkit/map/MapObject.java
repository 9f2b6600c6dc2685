/*
 * Stand-in for Yandex MapKit (com.yandex.android:maps.mobile, not served here), not the library.
 * Nothing is drawn: the map keeps its camera and the objects added to it so callers run and can be checked.
 */
package com.yandex.mapkit.map;

import java.util.ArrayList;
import java.util.List;

/** An object on the map: valid until its collection removes or clears it. */
public abstract class MapObject {
    private final List<MapObjectTapListener> tapListeners = new ArrayList<>();
    boolean valid = true;

    public boolean isValid() {
        return valid;
    }

    public void addTapListener(MapObjectTapListener listener) {
        // Listeners are kept but never called here, since nothing is tapped; MapKit calls them
        // when the object is tapped.
        tapListeners.add(listener);
    }
}
